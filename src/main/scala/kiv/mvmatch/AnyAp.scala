/*
 * Mixin that makes anyapp answer true for any pattern expression that includes it.
 */
package kiv.mvmatch

trait AnyAp extends PExprorPatPExpr {
 override def anyapp: Boolean = true
}
