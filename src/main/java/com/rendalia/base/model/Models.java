/*
 * Holds Page, a change notice whose type, fixed at construction, is delete 1, add 2 or refresh 3.
 * It carries an optional string list that stays null until setItems is called.
 */
package com.rendalia.base.model;

import java.util.List;

public class Models {
    public static class Page {
        public static int TYPE_DELETE = 1;
        public static int TYPE_ADD = 2;
        public static int TYPE_REFRESH = 3;

        private int type;

        private List<String> items;

        public Page(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

        public List<String> getItems() {
            return items;
        }

        public void setItems(List<String> items) {
            this.items = items;
        }
    }
}
