package kiv.smt

import kiv.expr._
import kiv.util.Typeerror

import scala.collection.mutable.{Set => MSet}

import scala.collection.mutable.{Map => MMap}

/**
 *
 * Stores which higher-order function sorts have been encountered. Generates new sorts, operations for
 * currying, etc.
 *
 * @param funSortsMap : tyco -> argument and target type of all occurring higher-order function sorts
 * @param newfunSortsMap: Those which have been added in the last round.
 */
class HOLFunctionStore(val funSortsMap : MSet[(TyCo, (List[Type], Type))] = MSet[(TyCo, (List[Type], Type))](),
                       val newfunSortsMap : MSet[(TyCo, (List[Type], Type))] = MSet[(TyCo, (List[Type], Type))](),
                       val funConstantsMap: MMap[Op, Op] = MMap[Op, Op]()) {
  /**
   * Copy constructor; all three collections are cloned, so later additions to the copy never reach
   * the original.
   */
  def this(state: HOLFunctionStore) =
    this(state.funSortsMap.clone, state.newfunSortsMap.clone, state.funConstantsMap.clone)

  def resetNew(): Unit = {
    newfunSortsMap.clear()
  }

  /**
   * One apply operation per registered function sort.
   */
  def applyFuns: Set[Op] =
    funSortsMap.map(pair => applyFun(pair._2._1, pair._2._2)).toSet

  def functionSorts: Set[TyCo] =
    funSortsMap.map(pair => pair._1).toSet

  def functionConstants: Set[Op] =
    funConstantsMap.map(pair => pair._2).toSet

  /**
   * Apply operation "]" takes the function sort followed by the first-order argument sorts. For
   * int->int this gives int_→_int × int -> int.
   */
  def applyFun(argtys: List[Type], tarty: Type): Op = {
    val newargtys = argtys.map(TypeToFOLType(_))
    val newtarty = TypeToFOLType(tarty)
    val funty = Type.mkfuntype(argtys, tarty)
    OpXovConstrs.mkcachedop(Symbol("]"), Type.mkfuntype(TypeToFOLType(funty)::newargtys, newtarty), 2, None)
  }

  /**
   * Update operation "]" takes the function sort, the arguments and the new result, and returns
   * the function sort.
   */
  def modifyFun(argtys: List[Type], tarty: Type): Op = {
    val newargtys = argtys.map(TypeToFOLType(_))
    val newtarty = TypeToFOLType(tarty)
    val funsort = TypeToFOLType(Type.mkfuntype(newargtys, newtarty))
    OpXovConstrs.mkcachedop(Symbol("]"), Type.mkfuntype(funsort::(newargtys :+ newtarty), funsort), 2, None)
  }

  /**
   * Converts a (curried) function constant to a copy whose type is mapped to a first-order sort,
   * e.g. c : int->int->int gets the sort int_×_int_→_int.
   * The converted constant is cached in funConstantsMap.
   */
  def applyFunctionConstant(op: Op): Op = {
    // Cached so that repeated calls yield the same Op and register function sorts only once.
    val optOp = funConstantsMap.get(op)
    if (optOp.isEmpty) {
      val mop = op.copy(typ = TypeToFOL_addfunSorts(op.typ))
      funConstantsMap += (op -> mop)
      mop
    } else optOp.get
  }

  /**
   * Adds all occurring higher-order function sorts to funSortsMap (and the new ones to newfunSortsMap)
   * and returns the first-order type of typ.
   */
  def TypeToFOL_addfunSorts(typ: Type) : Type = {
    val newSort = TypeToSort(typ)
    if (typ.funtypep) {
      val tuple = (newSort, (typ.typelist, typ.typ))
      // Function-typed components are registered as sorts too, so nested function sorts get their
      // own entries.
      typ.typeargs.foreach(ty => if(ty.funtypep) TypeToFOL_addfunSorts(ty))

      // A sort counts as new only if it was never seen before; resetNew clears the new set but not
      // funSortsMap.
      if(!funSortsMap.contains(tuple))
        newfunSortsMap += tuple
      funSortsMap += tuple
    }
    newSort.toType
  }

  /**
   * First order sorts are left unchanged, function types are replaced by a sort named after the type
   */
  def TypeToSort(ty: Type) : TyCo =
    if (ty.sortp) ty.toSort
    else Type.mkrawtyco(Symbol(typeToFirstOrderString(ty)), 0)

  def TypeToFOLType(ty: Type) : Type =
    if (ty.sortp) ty
    else Type.mktyap(TypeToSort(ty), List())

  /**
   * Function-typed arguments are bracketed, the target is not: (int->int)->int gives
   * "[int_→_int]_→_int". Polymorphic types throw Typeerror.
   */
  private def typeToFirstOrderString(typ:Type) : String = typ match {
    case Funtype(typelist, typ) =>
      typelist.map(typ =>
        typeToFirstOrderStringBrackets(typ)).mkString("_\u00d7_") + "_\u2192_" + typeToFirstOrderString(typ)
    case Sorttype(so) => so.sortsym.name
    case _ => throw Typeerror("Unsupported polymorphic type in typeToFirstOrderString")
  }

  private def typeToFirstOrderStringBrackets(typ:Type) : String = typ match {
    case Funtype(typelist, typ) =>
      "[" + typelist.map(typ => typeToFirstOrderStringBrackets(typ)).mkString("_\u00d7_") + "_\u2192_" + typeToFirstOrderString(typ) + "]"
    case Sorttype(so) => so.sortsym.name
    case _ => throw Typeerror("Unsupported polymorphic type in typeToFirstOrderStringBrackets")
  }
}
