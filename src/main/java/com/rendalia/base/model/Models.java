package com.rendalia.base.model;

import java.util.List;

public class Models {
    /**
     * items is null until setItems is called, and the list is stored as given, not copied.
     */
    public static class Page {
        public static int TYPE_FIRST = 1;
        public static int TYPE_SECOND = 2;
        public static int TYPE_THIRD = 3;

        private int index;

        private List<String> items;

        public Page(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

        public List<String> getItems() {
            return items;
        }

        public void setItems(List<String> items) {
            this.items = items;
        }
    }
}
