/*
 * Pattern case for a default exception handler, holding one program pattern.
 */
package kiv.mvmatch

case class PatDefaultHandler(prog : PatPExpr) extends PatExceptionHandler
