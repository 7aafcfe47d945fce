/*
 * Pattern case for a handler that pairs an operation pattern with a program pattern.
 */
package kiv.mvmatch

case class PatOpHandler(op : PatOp, prog : PatPExpr) extends PatExceptionHandler
