/*
 * Maps types under sort maps. A sort may map to several types, so mapping yields a list of types.
 * Argument types of type applications are folded into tuple types, while function argument lists
 * are flattened. ap_hmap takes a map from type constructors to MappedSort, ap_mapping a list of
 * Sortmap.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.Type._
import kiv.util.Primitive._
import kiv.util.Typeerror

trait ApplyMappingType { this: Type =>

  /**
   * True when each sort in the type is unmapped or mapped simply.
   */
  def mappedToSortsWithoutRestrEq(sortmap : Map[TyCo, MappedSort]) : Boolean =
    sorts_of_type.forall (so => { val optmso = sortmap.get(so)
      if(optmso.isEmpty) true else optmso.get.isSimple})

  def ap_hmap(hmap : Map[TyCo, MappedSort]) : List[Type] = this match {
    case Funtype(argtys, resty) =>
      val margtys = FlatMap((x : Type) => x.ap_hmap(hmap))(argtys)
      val mrestys = resty.ap_hmap(hmap)
      // A -> B with A mapped to A1, A2 and B to B1, B2 gives (A1, A2) -> B1 x B2; if the arguments
      // map to nothing, only the tupled result type remains.
      if(margtys.isEmpty) List(mktupty(mrestys))
      else List(mkfuntype(margtys, mktupty(mrestys)))
    case t@TyAp(tyco, argtypes) => {
      val margtypes = argtypes.map(aty => mktupty(aty.ap_hmap(hmap)))
      val optmappedso = hmap.get(tyco)
      if(optmappedso.isEmpty) {
        if(margtypes == argtypes) List(this) else List(mktyap(tyco, margtypes))
      } else
      {val mappedso = optmappedso.get
      // The mapped sort's type variables are bound to the mapped argument types, and every target
      // type is instantiated with them.
      val typesu = (mappedso.typevars.zip(margtypes)).toMap
      mappedso.maptypelist.map(_.typesubst(typesu))}
    }
    case tov : TyOv => List(tov)
  }

  /*Maps a type with a list of sort maps. Sorts that are not mapped are kept (with mapped
    argument types), the sort variables of a mapped polymorphic sort are instantiated by
    the mapped argument types.*/
  def ap_mapping(sortmaplist :List[Sortmap]) : List[Type] = this match {
    case Funtype(argtys, resty) =>
      val margtys = FlatMap((x : Type) => x.ap_mapping(sortmaplist))(argtys)
      val mrestys = resty.ap_mapping(sortmaplist)
      // Unlike ap_hmap, results are not tupled: each mapped result type gives its own function
      // type.
      if(margtys.isEmpty) mrestys else {
        for (mresty <- mrestys) yield mkfuntype(margtys, mresty)
      }
    case t@TyAp(tyco, argtypes) => {
      val optsmap = sortmaplist.find(_.polysort.tyco eq tyco)
      val margtypes = argtypes.map(aty => mktupty(aty.ap_mapping(sortmaplist)))
      if (optsmap.isEmpty) {
        if (margtypes == argtypes) List(t) else List(mktyap(tyco, margtypes))
      } else {
        val typesu = optsmap.get.polysort.polysortvars.zip(margtypes).toMap
        optsmap.get.maptypelist.map(_.typesubst(typesu))
      }
    }
    case tov : TyOv => List(tov)
  }

  /**
   * Gives the curried argument groups in order plus the final result; a non-function type has no
   * groups.
   */
  def split_type : (List[List[Type]], Type) =
    if(!funtypep) (Nil, this) else {
      val res = typ.split_type
      (typelist :: res._1, res._2)
    }

  def apply_mapping(mapping : Mapping) : List[Type] = ap_hmap(mapping.sortmap)

  /**
   * Throws a Typeerror unless the type maps to exactly one type.
   */
  def apply_mapping_simple(mapping : Mapping) : Type = apply_mapping(mapping) match {case List(r) => r
    case _ => throw Typeerror("apply_mapping_simple can only map simple Exprs")
  }

}
