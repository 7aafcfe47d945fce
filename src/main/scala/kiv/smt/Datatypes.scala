package kiv.smt

import kiv.expr._
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.spec.{Datasortdef, Gen}
import kiv.util.Typeerror

case class DataDatatype(override val specname: String, override val instname: String, datasortdeflist: List[Datasortdef]) extends AnyDatatype with Datatype {
  override def getOps: List[Op] = datasortdeflist.flatMap(x => x.constructordeflist.flatMap(x => {
    // Constructors whose opp is false add neither themselves nor their free selectors, so getOps
    // can be shorter than constructors.
    if (x.constructorop.opp) {
      val op: Op = x.constructorop.asInstanceOf[Op]
      List(op) ++ x.freeselectors_constructordef
    } else List()
  }))

  override def sorts: List[TyCo] = datasortdeflist map (_.polysort.tyco)

  /**
   * Data sorts are always treated as freely generated, whereas GenDatatype takes this from
   * gen.freep.
   */
  override def freely = true

  /**
   * Unlike getOps, this keeps every constructor, including those that are not an Op.
   */
  override def constructors: List[NumOp] = datasortdeflist.flatMap(_.constructordeflist.map(_.constructorop))
}

case class GenDatatype(override val specname: String, override val instname: String, gen: Gen, optExtensionalityAxioms: List[Option[(String, Seq)]]) extends AnyDatatype with Datatype {
  import kiv.util.ScalaExtensions._

  override def sorts: List[TyCo] = gen.gensortlist map (_.tyco)

  /**
   * filterType[Op] drops constants that are not an Op, while constructors below keeps them.
   */
  override def getOps: List[Op] = gen.genconstlist.filterType[Op] ::: gen.genfctlist

  override def constructors: List[NumOp] = gen.genconstlist ::: gen.genfctlist

  override def freely: Boolean = gen.freep

  /**
   * Only the head of optExtensionalityAxioms is read, so an empty list throws. An axiom must be a
   * sequent with no antecedent and one succedent formula equiv_op(eq_rop(x, y), rhs), where x and
   * y are variables. That yields (x, y, rhs, name); any other shape throws Typeerror.
   */
  def extensionalityAxiom: Option[(Xov, Xov, Expr, String)] = optExtensionalityAxioms.head match {
    case Some((name, Seq(Nil, List(Ap(f, List(lhs, rhs)))))) if GlobalSig.equiv_op == f =>
      lhs match {
        case Ap(InstOp(GlobalSig.eq_rop, _), List(x: Xov, y: Xov)) => Some((x, y, rhs, name))
        case _ => throw Typeerror("Found llegal extensionality axiom in Instlemmabase.")
      }
    case None => None
    case _ => throw Typeerror("Found llegal extensionality axiom in Instlemmabase.")

  }
}

/**
  * Kiv array sort:
  * A type 'asort' is an arraysort if there are operations
  *
  * mkarray: ts * 'elem -> 'asort
  * read: 'asort * ind -> 'elem
  * write: 'assort * ind * 'elem -> 'asort
  *
  * The assort Axioms are not in this case class.
  */

case class ArrayInstance(instname: String, sort:TyCo, elem:Type,
                         mkarray:Op, read:Op, write:Op, size:Op, extensionalityAxiom: Option[(KIVLemmaName, Seq)]) extends AnyDatatype {
  def getOps: Set[Op] = Set(mkarray, read, write, size)
}

case class UnconstrainedArrayInstance(sort:TyCo, index:TyCo, elem:Type,
                                      read:Op, write:Op, arrayInstance: Option[ArrayInstance]) extends AnyDatatype

/**
  * 'list is the type of lists over 'elem if there are operations
  *
  * empty: -> 'list
  * prepend: 'elem*'list -> 'list
  * first: 'list -> 'elem
  * rest: 'list -> 'list
  */
case class ListInstance(instname: String, sort:TyCo, elem:Type, empty:NumOp, prepend:Op, first:Op, rest:Op, sequenceOps: Option[SequenceOps]) extends AnyDatatype {
  /**
   * empty is added only when it is an Op, and the sequence operations only when present.
   */
  def getOps:Set[Op] = Set(prepend, first, rest) ++ (empty match { case op : Op => Set[Op](op) case _ => Set[Op]()}) ++ (if (sequenceOps.isEmpty) {Set[Op]()} else {sequenceOps.get.ops})
}

/**
  * 'set is the type of sets over 'elem if there are operations defined
  *
  * empty: -> 'set
  * insert: 'set*'elem -> 'set
  * cardinality: 'set*'elem -> 'set
  * subset: 'set*'set -> bool
  * elemof: 'elem*'set -> bool
  * one: 'elem -> 'set
  * union: 'set*'set -> 'set
  *
  */
case class SetInstance(instname: String, sort:TyCo, elem:Type, empty:Op, insert:Op, cardinality:Op, subset:Op, elemof:Op, one:Op, union:Op, unionOps: Option[UnionOps]) extends AnyDatatype {
  def getOps:Set[Op] = Set(empty, insert, cardinality, subset, elemof) union (if (unionOps.nonEmpty) { unionOps.get.ops } else Set())
}

case class UnionOps(intersect: Op, difference: Op, minus: Op) {
  def ops = Set(intersect, difference, minus)
}

case class SequenceOps(oneop: Op, appendop: Option[Op], lengthop: Op, firstnop: Option[Op], restnop: Option[Op], lastnop: Option[Op], butlastnop: Option[Op],
                       sublistop: Option[Op], positionop: Option[Op], getop: Option[Op], memberop: Option[Op], prefixop: Option[Op],
                       postfixop: Option[Op], extractop: Op, indexofop: Op, atop: Op, containsop: Op) {
  /**
   * Absent optional operations are dropped by the flatMap, and the Set merges any repeated
   * operation.
   */
  def ops: Set[Op] = Set[Op](lengthop, oneop) ++ Set(appendop, firstnop, restnop, lastnop, butlastnop, positionop, getop, memberop, prefixop, postfixop, sublistop).flatMap(x => x)
}
