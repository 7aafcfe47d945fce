/*
 * Bundles a rule list, its label, and mutable emptiness and visibility flags.
 */
package jkiv.gui.util

class RuleGUI(val ruleList : AnyRef, val label : String, var isEmpty : Boolean = false, var isVisible : Boolean = true) {}
