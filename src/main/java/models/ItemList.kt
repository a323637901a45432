/*
 * Wraps a read-only list of Item values in one named type.
 */
package models

import app.items.Item

class ItemList(val items: List<Item>)
