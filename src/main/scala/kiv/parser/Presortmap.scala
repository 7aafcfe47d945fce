/*
 * A PreSymmap case pairing a PreType with Type and PreType lists, two Expr values and a comment.
 */
package kiv.parser

import kiv.expr.{Type, Expr}

case class Presortmap(prepolysort: PreType,
                    maptypelist: List[Type], mappretypelist: List[PreType],
                    restrexpr: Expr, eqexpr: Expr,
                    mapcomment: StringAndLocation) extends PreSymmap
