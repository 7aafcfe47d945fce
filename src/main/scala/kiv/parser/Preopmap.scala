/*
 * Holds an Op with its location, an optional PreType, located Exprorproc entries and a comment, as
 * a PreSymmap.
 */
package kiv.parser

import kiv.expr.Op
import kiv.module.Exprorproc

case class Preopmap(op: Op, locoriginal: Location,
                    optionalpretype: Option[PreType],
                    mapopvarproclist: List[(Exprorproc, Location)],
                    mapcomment: StringAndLocation) extends PreSymmap
