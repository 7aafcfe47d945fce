package kiv.parser

import kiv.prog.Proc

/**
 * A procedure map of a mapping (instantiate ... by mapping): the procedure of the instantiated
 * specification (at locoriginal) and the procedure of the actual specifications it is mapped to.
 */
case class Preprocmap(proc: Proc, locoriginal: Location, mapproc: Proc, locmapped: Location,
                      mapcomment: StringAndLocation) extends PreSymmap
