package kiv.util

import kiv.parser.Location

/**
 * A conflict in a signature, e.g. a symbol declared twice or a predefined symbol renamed. The
 * optional location is the place in the source that the messages refer to.
 */
case class Signatureerror(override val errorstringlist : List[String], val location : Option[Location] = None) extends KIVError
