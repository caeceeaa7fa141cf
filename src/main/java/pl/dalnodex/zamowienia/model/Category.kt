/*
 * Holds a category's id and name, plus an integer parentId.
 */
package pl.dalnodex.zamowienia.model

data class Category(val id: Int, val name: String, val parentId: Int)
