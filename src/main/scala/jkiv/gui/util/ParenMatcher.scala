/*
 * The contract for components that can highlight matching brackets on request.
 */
package jkiv.gui.util

trait ParenMatcher {
	def matchBrackets(): Unit
}
