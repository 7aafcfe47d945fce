/*
 * Pairs a parsed spec with a located name string.
 */
package kiv.parser

import kiv.spec._

case class SpecAndLocation(spec: Spec, strloc: StringAndLocation)
