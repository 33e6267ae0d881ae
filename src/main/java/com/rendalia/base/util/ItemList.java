/*
 * Serializable holder for a raw List, which serializes only when its elements do.
 */
package com.rendalia.base.util;

import java.io.Serializable;
import java.util.List;

public class ItemList implements Serializable {
    private List items;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
