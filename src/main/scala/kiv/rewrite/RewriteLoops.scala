/*
 * Helpers for rewriting over associative and AC argument lists: most of them split a list into a
 * chosen element or sublist plus the remaining arguments, in their original order, and pass both
 * to a callback. A null result from the callback means no match, so the search moves on, and the
 * first non-null result is returned; null means nothing worked. The sublist matchers save the
 * rule-usage counters in the SimpExpEnv and restore them when the callback fails. The numeral
 * reducers fold numerals with a given function, and the call_ helpers rebuild terms and try
 * Rewriting.apply_n on them.
 */
package kiv.rewrite

import kiv.expr.{Acmatch, Expr, InstOp}
import kiv.simplifier.SimpExpEnv
import kiv.gui.DialogFct
import kiv.util.{Basicfuns, Primitive}

object RewriteLoops {


  // Looping Functions

  def loop_for_constant(new_acop : InstOp, acargs : List[Expr], fun : List[Expr] => Expr) : Expr = {
    // iargs holds the skipped prefix reversed, and reverse_::: restores its order before the tail,
    // so for (a, c, b) with c equal to new_acop, fun gets List(a, b); with no equal argument, fun
    // is never called.
    var iargs : List[Expr] = List[Expr]()
    var rargs : List[Expr] = acargs
    while (rargs.nonEmpty)  {
      val acarg = rargs.head
      if (acarg == new_acop)
        return fun(rargs.tail.reverse_:::(iargs))
      else {
        rargs = rargs.tail
        iargs = acarg::iargs }
    }
    null
  }


  /**
   * Same scan as loop_for_constant, but it stops at the first numeral and passes that numeral to
   * fun with the other arguments.
   */
  def find_any_numeral(arglist : List[Expr], fun : (Expr, List[Expr]) => Expr) : Expr = {
    var iargs : List[Expr] = List[Expr]()
    var rargs : List[Expr] = arglist
    while (rargs.nonEmpty)  {
      val acarg = rargs.head
      if (acarg.numeralp)
        return fun(acarg, rargs.tail.reverse_:::(iargs))
      else {
        rargs = rargs.tail
        iargs = acarg::iargs }
    }
    null
  }



  /**
   * Each argument is tried in turn as the chosen one, and a null from fun moves on to the next
   * position instead of stopping.
   */
  def loop_for_ap(acargs : List[Expr], fun : (Expr, List[Expr]) => Expr) : Expr = {
    var racargs : List[Expr] = acargs; var iacargs : List[Expr] = List[Expr]()
    while (racargs.nonEmpty) {
      val new_acarg = racargs.head
      racargs  = racargs.tail
      val res = fun(new_acarg, racargs.reverse_:::(iacargs))
      if (res != null) return res else iacargs = new_acarg::iacargs }
    null
  }

  /**
   * Only applications with exactly n arguments are offered to fun, but skipped arguments still
   * appear in the rest handed to later calls.
   */
  def loop_for_anyap(acargs : List[Expr], n : Int, fun : (Expr, List[Expr]) => Expr) : Expr = {
    var racargs : List[Expr] = acargs; var iacargs : List[Expr] = List[Expr]()
    while (racargs.nonEmpty) {
      val new_acarg = racargs.head
      racargs = racargs.tail
      if (new_acarg.app && new_acarg.termlist.length == n) {
        val new_acargs = racargs.reverse_:::(iacargs)
        val res = fun(new_acarg, new_acargs)
        if (res != null) return res
      }
      iacargs = new_acarg::iacargs }
    null
  }



  def equal_mod_ac_sublist(expenv : SimpExpEnv, termlist : List[Expr], acargs : List[Expr], fun : List[Expr] => Expr, nrrest : Int) : Expr = {
    // On success the leftover count is acargs.length minus termlist.length, so this guarantees at
    // least nrrest leftovers; e.g. 3 terms with nrrest 1 need 4 arguments.
    if (acargs.length < termlist.length + nrrest) return null
    // These are restored after the callback when there is no result, so a failed attempt leaves no
    // trace of the rules used while matching.
    val saved_ur = expenv.env_used.usedrules
    val saved_rn = expenv.env_used.usedrulno
    Acmatch.init_acmatch(expenv.env_used.usedrules, expenv.env_used.usedrulno)
    var racargs = acargs; var res : Expr = null
    var rterms = termlist
    var stop = false
    while (!stop && rterms.nonEmpty) {
      val te = rterms.head
      rterms = rterms.tail
      // The first AC-equal argument is taken and removed once, so a duplicated term needs a
      // duplicated argument; other candidates are not retried.
      val acarg = racargs.find(acarg1 => acarg1.eql_mod_ac(te))
      if (acarg.isDefined)
        racargs = Primitive.remove_equal_once(acarg.get, racargs)
      else stop = true
    }
    // The counters from matching are copied back even when matching stopped early; they are undone
    // below if res stays null.
    val (us, ur) = Acmatch.get_acmatch_usedrules
    expenv.env_used.usedrules = us
    expenv.env_used.usedrulno = ur
    if (!stop) res = fun(racargs)
    if (res == null) {
      expenv.env_used.usedrules = saved_ur
      expenv.env_used.usedrulno = saved_rn }
    res
  }

  /**
   * Associative variant: termlist must match the prefix of aargs position by position, and fun
   * gets everything after that prefix.
   */
  def equal_mod_a_sublist(expenv : SimpExpEnv, termlist : List[Expr], aargs : List[Expr], fun : List[Expr] => Expr, nrrest : Int) : Expr = {
    val len = termlist.length
    if (aargs.length < len + nrrest) return null
    val saved_ur = expenv.env_used.usedrules
    val saved_rn = expenv.env_used.usedrulno
    Acmatch.init_acmatch(expenv.env_used.usedrules, expenv.env_used.usedrulno)
    var res : Expr = null
    var i = 0
    var stop = false
    while (!stop && i<len) {
      i += 1
      if (!Basicfuns.get(i, termlist).eql_mod_ac(Basicfuns.get(i, aargs)))
        stop = true }
    val (us, ur) = Acmatch.get_acmatch_usedrules
    expenv.env_used.usedrules = us
    expenv.env_used.usedrulno = ur
    if (!stop) res = fun(aargs.drop(len))
    if (res == null) {
      expenv.env_used.usedrules = saved_ur
      expenv.env_used.usedrulno = saved_rn }
    res
  }


  def gen_search_ac(acargs : List[Expr], acsym : InstOp, low : Int, high : Int, fun : (Expr, List[Expr]) => Expr) : Expr = {
    DialogFct.check_stop_overflow(acsym)
    val len = acargs.length
    // Caps how many sizes are tried: with more than 6 arguments at most 3 sizes, otherwise at most
    // 4, starting from low; e.g. 8 arguments, low 2, high 10 tries sizes 2 to 4.
    val high0 = if (len>6) if (low == 1) (if (high>3) 3 else high)  else  (if (high-low>2) low+2 else high)
                else if (low == 1) (if (high>4) 4 else high)  else  (if (high-low>3) low+3 else high)
    var i = low
    while (i<=high0) {
      val res = gen_search_ac_h(Nil, acargs, len, acsym, i, fun, Nil)
      if (res != null) return res
      i += 1 }
    null
  }

  /* tries all choices of count elements from acargs, in order. */
  def gen_search_ac_h(alreadytried : List[Expr], acargs : List[Expr], acarglen : Int, acsym : InstOp,
                      count : Int, fun : (Expr, List[Expr]) => Expr, permargs : List[Expr]) : Expr = {
  DialogFct.check_stop_overflow(acsym)
  // permargs holds the chosen elements reversed, hence mkrevassocterm; the rest is alreadytried
  // put back in order followed by the untried arguments.
  if (count == 0) fun(acsym.mkrevassocterm(permargs), acargs.reverse_:::(alreadytried))
  else {
    // The head is included first and skipped only when enough arguments remain to still pick
    // count; for (a, b, c) and count 2 this tries {a,b}, {a,c}, then {b,c}.
    val res = gen_search_ac_h(alreadytried, acargs.tail, acarglen-1, acsym, count-1, fun, acargs.head::permargs)
    if (res != null) res
    else if (acarglen>count)
      gen_search_ac_h(acargs.head::alreadytried, acargs.tail, acarglen-1, acsym, count,
                      fun, permargs)
    else null }
}

  def gen_search_a(acargs : List[Expr], acsym : InstOp, low : Int, high : Int, fun : (Expr, List[Expr]) => Expr) : Expr = {
    var i = low
    while (i<=high) {
      DialogFct.check_stop_overflow(acsym)
      // Prefixes of length low to high become one associative term, with no size cap as in
      // gen_search_ac.
      val res = fun(acsym.mkassocterm(acargs.take(i)), acargs.drop(i))
      if (res != null) return res
      i += 1 }
    null
  }

  /**
   * Commutative lists combine numerals anywhere and append the other arguments after them;
   * otherwise only adjacent numerals combine, and a non-empty list is needed. Null means nothing
   * was reduced.
   */
  def  reduce_numfun(numfun : List[Expr] => Expr, arglist : List[Expr], com : Boolean) : List[Expr] = {
    if (com) {
      val (numops, nonnumops) = arglist.partition(x => x.numeralp)
      if (numops.isEmpty) null
      else { val rednumops = reduce_ac_numfun(numfun, numops)
             if (rednumops == null) null else Primitive.append(rednumops, nonnumops) } }
    else
      reduce_a_numfun(numfun, arglist.head, arglist.tail)
  }

  def reduce_a_numfun(numfun : List[Expr] => Expr, arg : Expr, arglist : List[Expr]) : List[Expr] = {
    if (arglist.isEmpty) null
    else {
      val redargli = reduce_a_numfun(numfun, arglist.head, arglist.tail)
      val rargli = if (redargli == null) arglist else redargli
      // The tail is reduced first, then arg tries to merge with its new head. With addition, (1,
      // 2, x, 3) becomes (3, x, 3): x blocks 2 from reaching 3.
      if (arg.numeralp && rargli.head.numeralp) {
        val redarg12 = numfun(List(arg, rargli.head))
         if (redarg12 != null) {
           val res = reduce_a_numfun(numfun, redarg12, rargli.tail)
           if (res != null) res
           else redarg12::rargli.tail }
         else if (redargli == null) null
              else arg::redargli }
      else if (redargli == null) null
           else arg::redargli }
  }


  def reduce_ac_numfun(numfun : List[Expr] => Expr, numargs : List[Expr]) : List[Expr] = {
    if (numargs.isEmpty) null
    else {
      // The tail is reduced first, then the head tries every remaining numeral. With addition, (1,
      // 2, 3) gives (5) for the tail, then (6).
      val rednumargs = reduce_ac_numfun(numfun, numargs.tail)
      val rnumargs = if (rednumargs == null) numargs.tail else rednumargs
      val res = reduce_ac_numfun_h(numfun, numargs.head, rnumargs, Nil)
      if (res != null) res
      else if (rednumargs == null) null
      else numargs.head::rednumargs }
  }

  def reduce_ac_numfun_h(numfun : List[Expr] => Expr, numarg : Expr, numargs : List[Expr], triedargs : List[Expr]) : List[Expr] = {
    if (numargs.isEmpty) null
    else {
      val redarg = numfun(List(numarg, numargs.head))
      if (redarg != null) {
        // After a merge the new value is tried again against all other numerals, including those
        // that did not combine with the old value.
        val tryagainargs = numargs.tail.reverse_:::(triedargs)
        val res = reduce_ac_numfun_h(numfun, redarg, tryagainargs, Nil)
        if (res != null) res
        else redarg::tryagainargs }
      else reduce_ac_numfun_h(numfun, numarg, numargs.tail, numargs.head::triedargs) }
  }



 def loop_thru_start(acargs : List[Expr], len : Int, fun : (List[Expr], List[Expr]) => Expr) : Expr = {
  // firstn grows with :+ so it keeps the original order, and fun sees each suffix starting at
  // positions 0 to len-1 with the prefix before it.
  var firstn : List[Expr] = Nil; var restn : List[Expr] = acargs

  var i = 0
  while (restn.nonEmpty && i<len) {
    val res = fun(restn, firstn)
    if (res != null) return res else firstn = firstn :+ restn.head
    restn = restn.tail; i+= 1 }
  null
}

  def call_assocfct(expenv : SimpExpEnv, fct : InstOp, arg0 : Expr, right : List[Expr]) : Expr = {
    if (right.nonEmpty) {
      // A binary application to arg0 and the regrouped right part is tried; if no rewrite applies,
      // the flattened term is returned instead of null.
      val res = Rewriting.apply_n(fct, List(arg0, fct.mkassocterm(right)), expenv)
      if (res != null) res else fct.mkassocterm(arg0::right) }
    else if (arg0.app && arg0.fct == fct)
      { val res = Rewriting.apply_n(fct, arg0.termlist, expenv)
        if (res != null) res else arg0 }
    else
      arg0
  }


  def call_acfct(expenv : SimpExpEnv, fct : InstOp, left : List[Expr], arg0 : Expr, right : List[Expr]) : Expr = {
    if (left.nonEmpty) {
      // Left and arg0::right are grouped as the two arguments; if no rewrite applies, all three
      // parts are flattened into one term in order.
      val res = Rewriting.apply_n(fct, List(fct.mkassocterm(left), fct.mkassocterm(arg0::right)), expenv)
      if (res != null) res else fct.mkassocterm(Primitive.append(left, arg0::right)) }
    else if (right.nonEmpty) {
      val res = Rewriting.apply_n(fct, List(arg0, fct.mkassocterm(right)), expenv)
      if (res != null) res else fct.mkassocterm(arg0::right) }
    else if (arg0.app && arg0.fct == fct)
      { val res = Rewriting.apply_n(fct, arg0.termlist, expenv)
        if (res != null) res else arg0 }
    else
      arg0
  }

}
