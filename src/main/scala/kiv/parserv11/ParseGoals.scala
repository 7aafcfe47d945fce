package kiv.parserv11

/**
 * The goals of the generated parser (Beaver's alternative goal markers, the codes 403 to 411
 * that no terminal of Terminals uses): what a text is parsed as. The grammar declares its
 * %goal symbols in this order.
 */
object ParseGoals {
  val expr: Short = 403
  val patexpr: Short = 404
  val seq: Short = 405
  val prog: Short = 406
  val any: Short = 407
  val spec: Short = 408
  val exceptionspec: Short = 409
  val exprlist: Short = 410
  val patseq: Short = 411
}
