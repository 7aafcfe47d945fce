package kiv.parser

import kiv.expr.Op
import kiv.module.Exprorproc

/**
 * Maps an operation to a list of variables and procedures (an operation implemented by a
 * program); optionalpretype is the written type of the operation, if any.
 */
case class Preopvarprocmap(op: Op, locoriginal: Location, optionalpretype: Option[PreType],
                           mapopvarproclist: List[(Exprorproc, Location)],
                           mapcomment: StringAndLocation) extends PreSymmap
