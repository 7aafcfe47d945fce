package kiv.smt

import kiv.expr.{NumOp, Op, TyCo}

/**
 * A data type of a specification instance: the sorts it defines together with their
 * constructors.
 */
trait Datatype {
  /** name of the specification that defines the data type */
  def specname: String

  /** name of the instance of that specification */
  def instname: String

  /** the constructors that are operations, with their selectors */
  def getOps: List[Op]

  def sorts: List[TyCo]

  def freely: Boolean

  /** all constructors, including numerals */
  def constructors: List[NumOp]
}
