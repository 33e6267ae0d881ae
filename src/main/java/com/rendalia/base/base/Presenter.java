/*
 * Callbacks that BaseActivity and BaseFragment forward from their own onResume and onDestroy.
 */
package com.rendalia.base.base;

public interface Presenter {

     void onResume();

     void onDestroy();
}
