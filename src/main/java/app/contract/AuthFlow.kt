/*
 * Declares the Item slots an authentication flow exposes; only selected is mutable.
 */
package app.contract

import app.preview.Item

interface AuthFlow {
    var selected: Item
    val current: Item
    val fallback: Item
    val default: Item
}
