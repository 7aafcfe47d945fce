package kiv.expr

import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.mvmatch.{Termmv, Xmv}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.fail

/**
 * Functions on variables: new variables for given types, grouping of variables, checks of
 * substitutions and metavariables for pattern variables.
 */
object Variables {

  /******* names and new variables ********/

  /**
   * The name prefix for a new variable of type ty. Unless fromtypep, the prefix of a variable of
   * that type (and flexibility) in the current signature is taken if there is one. Otherwise it is
   * the first letter of the type's name ("f" for function types, "x" else), upper case for flexible
   * variables.
   */
  def defaultprefix(ty: Type, flexiblep: Boolean, fromtypep: Boolean): String = {
    val sigvar =
      if (fromtypep) None
      else GlobalSig.readcurrentsig().xovlist.find(x => x.typ == ty && x.flexiblep == flexiblep)
    sigvar match {
      case Some(x) => GlobalSig.prefixname(x.xovsym.name)
      case None =>
        val letter =
          if (ty.funtypep) "f"
          else if (ty.tupletypep || ty.tyovp) "x"
          else {
            val name = ty.tyco.tycosym.name
            if (name.nonEmpty && name.head.isLetter) name.head.toLower.toString else "x"
          }
        if (flexiblep) letter.toUpperCase else letter
    }
  }

  /** A new variable of type ty, not in forbs, named after the default prefix of ty. */
  def get_new_var_for_type(ty: Type, flexiblep: Boolean, pats: List[Xov], forbs: List[Xov], mkcurrentp: Boolean,
                           keepp: Boolean = false): Xov =
    DefNewSig.newxov(defaultprefix(ty, flexiblep, false), ty, flexiblep, pats, forbs, mkcurrentp, keepp)

  /** New, pairwise different variables for the types tys (flexible as given by flexps), not in forbs. */
  def get_new_vars_for_types(tys: List[Type], flexps: List[Boolean], pats: List[Xov], forbs: List[Xov],
                             mkcurrentp: Boolean): List[Xov] =
    tys.zip(flexps).foldLeft((List[Xov](), forbs)) { case ((newvars, forbs1), (ty, flexp)) =>
      val x = get_new_var_for_type(ty, flexp, pats, forbs1, mkcurrentp)
      (x :: newvars, x :: forbs1)
    }._1.reverse

  /** Like get_new_vars_for_types, for function types only. */
  def get_new_vars_for_funtypes(funtys: List[Type], flexps: List[Boolean], pats: List[Xov], forbs: List[Xov],
                                mkcurrentp: Boolean): List[Xov] =
    if (!funtys.forall(_.funtypep))
      throw kiv.util.Typeerror(List("get_new_vars_for_funtypes: no function type in " + funtys))
    else get_new_vars_for_types(funtys, flexps, pats, forbs, mkcurrentp)

  /**
   * Static variables for vars (same types): a static variable is kept (unless alwaysnewp), a
   * flexible one gets a new static variable, different from pats, forbs and the other new ones.
   */
  def get_new_static_vars_if_needed(vars: List[Xov], pats: List[Xov], forbs: List[Xov], devinfo: Devinfo,
                                    alwaysnewp: Boolean = false): List[Xov] =
    vars.foldLeft((List[Xov](), forbs)) { case ((newvars, forbs1), x) =>
      val y =
        if (!alwaysnewp && !x.flexiblep) x
        else DefNewSig.new_xov_list(List(Xov(x.xovsym, x.typ, false)), pats, forbs1, true).head
      (y :: newvars, y :: forbs1)
    }._1.reverse

  /******* groups of variables ********/

  /** The variables grouped by type and flexibility, in the order of their first occurrence. */
  def sort_vars_to_sort(vars: List[Xov]): List[List[Xov]] = {
    val keys = vars.map(x => (x.typ, x.flexiblep)).distinct
    keys.map(key => vars.filter(x => (x.typ, x.flexiblep) == key))
  }

  /** The less predicate (of less_preds) for the type of the induction term; fails if there is none. */
  def get_less_pred(indterm: Expr, less_preds: List[Op]): Op =
    less_preds.find(prd => prd.argtypes.nonEmpty && prd.argtypes.head == indterm.typ) match {
      case Some(prd) => prd
      case None => fail
    }

  /******* substitutions ********/

  /**
   * The substitution vars := terms is legal: as many distinct variables as terms, each term of the
   * type of its variable, and no term with flexible variables for a static variable.
   */
  def check_substlist(vars: List[Xov], terms: List[Expr]): Boolean =
    vars.length == terms.length && vars.distinct.length == vars.length &&
    vars.lazyZip(terms).forall((x, t) => x.typ == t.typ && (x.flexiblep || t.free.forall(!_.flexiblep)))

  /** The part of the substitution for the variables vl that substitutes legal terms (a variable kept is one). */
  def remove_bad_subst(vl: List[Xov], sulist: Substlist): Substlist = {
    val good = sulist.suvarlist.zip(sulist.sutermlist).filter { case (x, t) =>
      vl.contains(x) && check_substlist(List(x), List(t)) }
    Substlist(good.map(_._1), good.map(_._2))
  }

  /******* metavariables ********/

  /* "$" followed by name, with a number appended if the name is taken */
  private def nicemvname(name: String, taken: Set[String]): String = {
    val base = "$" + name
    if (!taken.contains(base)) base
    else Iterator.from(0).map(base + _).find(!taken.contains(_)).get
  }

  /** Term metavariables for the pattern variables vars, named $x after the variable x. */
  def newnicemvs(vars: List[Xov]): List[Termmv] =
    vars.foldLeft((List[Termmv](), Set[String]())) { case ((mvs, taken), x) =>
      val name = nicemvname(x.xovsym.name, taken)
      (Termmv(Symbol(name), x.typ, x.flexiblep, false) :: mvs, taken + name)
    }._1.reverse

  /**
   * Variable metavariables for the pattern variables vars (bound variables), named $x after the
   * variable x; their names differ from those of the metavariables for lams.
   */
  def newnicevarmvs(vars: List[Xov], lams: List[Xov]): List[Xmv] = {
    val lamnames = lams.map(x => "$" + x.xovsym.name).toSet -- vars.map(x => "$" + x.xovsym.name)
    vars.foldLeft((List[Xmv](), lamnames)) { case ((mvs, taken), x) =>
      val name = nicemvname(x.xovsym.name, taken)
      (Xmv(Symbol(name), x.typ, x.flexiblep) :: mvs, taken + name)
    }._1.reverse
  }
}
