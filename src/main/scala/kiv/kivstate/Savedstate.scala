/*
 * Immutable snapshot bundling a tree with its system info and goal infos.
 */
package kiv.kivstate

import kiv.util._
import kiv.proof._

case class Savedstate(savedtree : Tree,
                      savedsysteminfo : Systeminfo,
                      savedgoalinfos : List[Goalinfo]) extends KivType
