/*
 * Bundles a theorem list, its label, and mutable emptiness and visibility flags.
 */
package jkiv.gui.util

class TheoremGUI(val theoremList : AnyRef, val label : String, var isEmpty : Boolean = false, var isVisible : Boolean = true) {}
