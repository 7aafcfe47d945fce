/*
 * Sigmap maps a generic spec's sorts, operations, procedures and variables to those of an actual
 * spec. Variable entries are built on demand: a type is translated through sortmap, a variable of
 * that type is found on each side through the prefix maps, fresh variables are made from them with
 * DefNewSig, and the pair is stored in the mutable varmap. varmap, vartuplemap and the prefix maps
 * are mutable, so copyvars gives an independent copy to extend.
 */
package kiv.spec

import kiv.prog.Proc
import kiv.signature._
import kiv.util.Typeerror
import kiv.expr.{Op,Type,Xov,TyCo}
import kiv.expr.OpXovConstrs
import kiv.module.Exprorproc

/* varmap and vartuplemap map variables from the generic spec to variables
   in the actual spec.
   */
case class Sigmap(sortmap : Map[TyCo,MappedSort], opmap :Map[Op,List[Exprorproc]], procmap : Map[Proc,Proc],
	varmap : scala.collection.mutable.HashMap[Xov,List[Xov]],
	vartuplemap : scala.collection.mutable.HashMap[Xov,Xov],
	genprefixmap : PrefixMap, actprefixmap : PrefixMap )
{
  /**
   * Only the mutable parts are cloned or copied; sortmap, opmap and procmap are shared with the
   * original.
   */
  def copyvars = Sigmap(sortmap,opmap,procmap,varmap.clone,vartuplemap.clone,genprefixmap.copy,actprefixmap.copy)

  def get(x : Xov) = varmap.get(x)
  /**
   * Throws a Typeerror naming the variable when it has no entry.
   */
  def getOrElseError(x : Xov) = varmap.getOrElse(x, throw Typeerror("Internal error in apply mapping: Variable " + x + " not mapped"))

  /**
   * ap_hmap may turn one type into several, so one generic variable can map to several actual
   * ones. If no variable of a type is found, a default-prefix variable is used and a warning goes
   * to stderr.
   */
  def gen_and_add_varmap(ty : Type) : (Xov, List[Xov]) =	{
    val mtys = ty.ap_hmap(sortmap)
    val x = genprefixmap.get_var_of_type(ty, false).getOrElse({
        val name = kiv.expr.Variables.defaultprefix(ty, false, true)
        val y = OpXovConstrs.mkcachedxov(Symbol(name), ty , false)
        System.err.println("Warning: apply mapping found no variable of type " + ty + " found in generic spec. Using " + y)
        y
      })

    val mxs = for(ty <- mtys) yield
       actprefixmap.get_var_of_type(ty, false).getOrElse({
        val name = kiv.expr.Variables.defaultprefix(ty, false, true)
        val y = OpXovConstrs.mkcachedxov(Symbol(name), ty , false)
        System.err.println("Warning: apply mapping found no variable of type " + ty + " found in actual spec. Using " + y)
        y
      })

    gen_and_add_varmap(x,mxs)
  }

  /**
   * Stores the fresh pair in varmap and returns it.
   */
  def gen_and_add_varmap(x : Xov, mxs : List[Xov]) : (Xov, List[Xov]) =	{
    val newv = DefNewSig.new_xov(x.xovsym.name, x.typ, x.flexiblep, genprefixmap, false, false)
    val newmvs = DefNewSig.new_xov_list(mxs, actprefixmap, true,false)
    val vmap = (newv, newmvs)
    varmap += vmap
    vmap
  }

  def gen_and_add_varmaps(xmxslist : List[(Xov,List[Xov])]) = {
    for(xmxs <- xmxslist) yield
      gen_and_add_varmap(xmxs._1,xmxs._2)
  }

  def gen_and_add_varmaps_for_types(tys : List[Type]) =
     for(x <- tys) yield gen_and_add_varmap(x)

  def gen_and_add_varmaplists(tylis : List[List[Type]]) =
     for(x <- tylis) yield gen_and_add_varmaps_for_types(x)

  /**
   * Unlike gen_and_add_varmap, a missing variable throws a Typeerror instead of falling back to a
   * default.
   */
  def gen_and_add_actvars_for_types(tys : List[Type]) = {
    val mvs = for (ty <- tys) yield {
       val mx =
           actprefixmap.get_var_of_type(ty,false).getOrElse(throw Typeerror("apply mapping: No variable of type " +
                ty +" found in actual spec"))
      mx
    }
    gen_and_add_actvars(mvs)
  }

  /**
   * Makes fresh actual-spec variables only; varmap is left unchanged.
   */
  def gen_and_add_actvars(mxs : List[Xov]) = {
    val newmvs = DefNewSig.new_xov_list(mxs, actprefixmap, true,false)
    newmvs
  }

  def get(x : Op) = opmap.get(x)
  def get(x : TyCo) = sortmap.get(x)
  def get(x : Proc) = procmap.get(x)
  def gettup(x : Xov) = vartuplemap.get(x)
}
