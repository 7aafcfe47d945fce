/*
 * Locates and rewrites occurrences of a term inside a program, using integer paths.
 * find_prog_paths walks each program construct and returns every path to the searched term,
 * prefixing each child's result with that child's number. replace_term_prog follows such a path
 * back down, rebuilds each construct around the rewritten child, and passes up the simplifier
 * rules produced at the leaf. Both methods use the same numbering for each construct. The search
 * skips parts of a program where earlier bindings or assignments could change the term's meaning,
 * and replacement in the second part of a composition repeats that check.
 */
package kiv.rule

//term replacement
import kiv.expr._
import kiv.prog._
import kiv.util._
import kiv.rewrite._
import kiv.simplifier._
import kiv.util.Primitive.{detunion_eq, disjoint_eq, Map2, append}

trait EquationProg {this: Prog =>

  /**
   * Each returned path starts with a child's number in this construct. bvars collects variables
   * bound or assigned on the way down. After a let or a first program, the later part is searched
   * only when neither sterm's free variables nor ntermvars meet those variables.
   */
  def find_prog_paths(sterm : Expr, bvars : List[Xov], ntermvars : List[Xov], acilist : ACIList) : List[List[Int]] =
     this match {
      case ale : AnyLet => {
        //maybe some terms can be found in the local variable declarations
        val countlist = List.range(1, ale.vdl.length + 1)
        val list_of_pths = for(x <- ale.vdl) yield
          if (x.vardeclp)
            x.term find_pexpr_paths(sterm, bvars, ntermvars, acilist) else Nil; //if
        // Pairs each declaration's paths with its number. With two declarations whose paths are
        // [[4]] and [], this gives [[1,4]] and [], which flatten to [[1,4]] and then become
        // [[1,1,4]] after the prefix 1.
        val list_of_pathlists = Map2((pth : List[List[Int]], nr : Int) => for (x <- pth) yield nr :: x, list_of_pths, countlist)
        val paths1_1 = list_of_pathlists.foldLeft[List[List[Int]]](Nil)(append(_,_)) //flatten
        val paths1 = if (paths1_1.isEmpty) Nil else paths1_1.map((x : List[Int]) => 1 :: x)
        val vars = for(x <- ale.vdl) yield x.vari
        val allbvars = detunion_eq(bvars, vars)
        // The body is searched only if sterm's free variables and ntermvars avoid both the let's
        // variables and the outer bound ones; otherwise no path into the body is returned.
        val test = disjoint_eq(sterm.free, allbvars) && disjoint_eq(ntermvars, allbvars)
        val pths_2 = if (test) ale.prog find_pexpr_paths(sterm, allbvars, ntermvars, acilist) else Nil;  //if
        val paths2 = pths_2.map((x : List[Int]) => 2 :: x)
        val paths = paths1 ::: paths2
        paths }
      case Comp(prog1, prog2) => {
        val allbvars1 = detunion_eq(prog1.asgvars, bvars)
        // Variables assigned by prog1 may hold other values in prog2, so prog2 is searched only
        // when they are avoided; prog1 itself is always searched.
        val test = disjoint_eq(sterm.free, allbvars1) && disjoint_eq(ntermvars, allbvars1)
        val pths_1 = prog1 find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        val pths_2 = if (test) prog2 find_pexpr_paths(sterm, allbvars1, ntermvars, acilist) else Nil;  //if
        val paths1 = pths_1.map((x : List[Int]) => 1 :: x)
        val paths2 = pths_2.map((x : List[Int]) => 2 :: x)
        val paths = paths1 ::: paths2
        paths }
      // The condition, then-branch and else-branch are numbered 1, 2 and 3, and all three are
      // searched with the same bvars.
      case ifprog : AnyIf => {
        val pths_1 = ifprog.bxp find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        val pths_2 = ifprog.prog1 find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        val pths_3 = ifprog.prog2 find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        val paths1 = pths_1.map((x : List[Int]) => 1 :: x)
        val paths2 = pths_2.map((x : List[Int]) => 2 :: x)
        val paths3 = pths_3.map((x : List[Int]) => 3 :: x)
        val paths = paths1 ::: paths2 ::: paths3
        paths }
      // Only value parameters are searched, numbered from 1.
      case Call(_, apl) => {
        val valparamlist = apl.avalueparams
        val countlist = List.range(1, valparamlist.length + 1)
        val list_of_pths = for(x <- valparamlist) yield x find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        val list_of_pathlists = Map2((pth : List[List[Int]], nr : Int) => for (x <- pth) yield (nr :: x), list_of_pths, countlist)
        val paths = list_of_pathlists.foldLeft[List[List[Int]]](Nil)(append(_,_)) //flatten
        paths }
      // cxp takes number 1 and the value parameters follow from 2, which is the numbering
      // replace_term_prog reads for Bcall.
      case Bcall(_, apl, cxp) => {
        val valparamlist = cxp :: apl.avalueparams
        val countlist = List.range(1, valparamlist.length + 1)
        val list_of_pths = for(x <- valparamlist) yield x find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        val list_of_pathlists = Map2((pth : List[List[Int]], nr : Int) => for (x <- pth) yield nr :: x, list_of_pths, countlist)
        val paths = list_of_pathlists.foldLeft[List[List[Int]]](Nil)(append(_,_)) //flatten
        paths }
      // Only the counter expression is searched, under number 2; the loop body yields no paths.
      case Loop(prog1, cxp) => {
        val pths_2 = cxp find_expr_paths(sterm, bvars, ntermvars, acilist)
        val paths2 = pths_2.map((x : List[Int]) => 2 :: x)
        paths2 }
      case Parasg1(asglist) => {
        val countlist = List.range(1, asglist.length + 1)
        // The assignment's number is followed directly by a path into its right-hand side: the
        // term of a plain assignment or the chooseterm of a choose assignment. Any other
        // assignment yields nothing.
        def findrterm(x : Assign) : List[List[Int]] =
          if (x.asgp)
            x.term find_pexpr_paths(sterm, bvars, ntermvars, acilist)
	  else
	    if (x.casgp)
	      x.chooseterm find_expr_paths(sterm, bvars, ntermvars, acilist)
	    else
	      Nil //if
        val list_of_pths = for(x <- asglist) yield findrterm(x)
        val list_of_pathlists = Map2((pth : List[List[Int]], nr : Int) => for (x <- pth) yield nr :: x, list_of_pths, countlist)
        val paths = list_of_pathlists.foldLeft[List[List[Int]]](Nil)(append(_,_)) //flatten
        paths }
      // Only the condition is searched, under number 1, and only if sterm's free variables and
      // ntermvars avoid every variable the body assigns, because the condition is evaluated again
      // after each run of the body.
      case While(b, p)  =>
         val asgvs = p.asgvars
         if (disjoint_eq(sterm.free, asgvs) && disjoint_eq(ntermvars, asgvs)) {
           val pths_1 = b find_pexpr_paths(sterm, bvars, ntermvars, acilist)
	   val paths1 = pths_1.map((x : List[Int]) => 1 :: x)
	   paths1
         }else Nil
      // Any other program kind has no searchable positions.
      case _ => Nil
    }

  import ProgConstrs.{mkparasg1, mkcall, mkbcall, mkloop, mkcomp, mkif, mkapl}
  import Basicfuns.fail
  import ListFct.{remove_element, insert_element}

  /**
   * Follows a path from find_prog_paths. The head selects a child by the same numbering, the tail
   * goes to that child's replacement, and the construct is rebuilt around the result. An empty
   * path or an unhandled head number throws fail.
   */
  def replace_term_prog(newterm : Expr, path : List[Int], oldterm : Expr, acilist : ACIList) : (Prog, List[Csimprule]) =
     this match {
      case ale : AnyLet => {
        if (path.isEmpty) throw fail
        else if (path.head == 1) {
          // A declaration path is 1, then the declaration's 1-based number, then the path inside
          // its term.
          val pos = path.tail.head
          val vdcllist1 = ale.vdl
          val replvdcl1 = vdcllist1(pos - 1)
          // remove_element and insert_element take 1-based positions, so removing at pos and then
          // inserting at pos gives the same list with only that element exchanged.
          val vdcllist2 = remove_element(pos, vdcllist1)
          val (replvdcl2, simplist) = replvdcl1 replace_term_vardecl(newterm, path.tail.tail, oldterm, acilist)
          val vdcllist3 = insert_element(pos, replvdcl2, vdcllist2)
          val newlet = ale.AnyLet(vdcllist3, ale.prog)
          (newlet, simplist) }
        else if (path.head == 2) {
          val (sprg, simplist) = ale.prog replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          val newlet = ale.AnyLet_noeqcheck(ale.vdl, sprg)
          (newlet, simplist) }
        else throw fail  }
      case Comp(prog1, prog2) => {
         if (path.isEmpty) throw fail
         else if (path.head == 1) {
           val (sprg1, simplist) =  prog1 replace_term_pexpr(newterm, path.tail, oldterm, acilist)
           (mkcomp(sprg1, prog2), simplist) }
         else if (path.head == 2) {
           // Replacing inside prog2 is allowed only if neither the new term nor the old term
           // mentions a variable that prog1 assigns; otherwise fail is thrown.
           if (disjoint_eq(detunion_eq(newterm.free, oldterm.free), prog1.asgvars)) {
             val (sprg2, simplist) =  prog2 replace_term_pexpr(newterm, path.tail, oldterm, acilist)
             (mkcomp(prog1,sprg2), simplist) }
           else throw fail //if
         }
         else throw fail  }
      case Loop(prog1, cxp) => {
         if (path.isEmpty) throw fail
         else if (path.head == 2) {
           val (scxp1, simplist) = cxp replace_term_expr(newterm, path.tail, oldterm, acilist)
           (mkloop(prog1, scxp1), simplist) }
         else throw fail  }
      case ifprog : AnyIf => {
        if (path.isEmpty) throw fail
        else if (path.head == 1) {
          val (sbxp1, simplist) = ifprog.bxp replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          (mkif(sbxp1, ifprog.prog1, Some(ifprog.prog2)), simplist) }
        else if (path.head == 2) {
          val (sprg11, simplist) = ifprog.prog1 replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          (mkif(ifprog.bxp, sprg11, Some(ifprog.prog2)), simplist) }
        else if (path.head == 3) {
          val (sprg21, simplist) = ifprog.prog2 replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          (mkif(ifprog.bxp, ifprog.prog1, Some(sprg21)), simplist) }
        else throw fail  }
      case Call(ope, Apl(vplist1, vars, outs)) => {
        // pos must lie between 1 and the number of value parameters; 0 or a larger value throws
        // fail.
        if (path.isEmpty || path.head == 0 || vplist1.length < path.head) throw fail //if
        val pos = path.head
        val replterm1 = vplist1(pos - 1)
        val vplist2 = remove_element(pos, vplist1)
        val (replterm21, simplist1) = replterm1 replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        val vplist3 = insert_element(pos, replterm21, vplist2)
        val newapl = mkapl(vplist3, vars, outs)
        (mkcall(ope, newapl), simplist1)
      } //call
      case Bcall(ope, apl @ Apl(vals, vars, outs), cxp) => {
        if (path.isEmpty || path.head == 0 || vals.length + 1 < path.head) throw fail //if
        val pos = path.head
        if (pos == 1) {
          val (rcxp1, simplist) = cxp replace_term_expr(newterm, path.tail, oldterm, acilist)
          (mkbcall(ope, apl, rcxp1), simplist) }
        else {
          // Value parameter k is at path number k + 1. For head 3 this reads vals(1) and exchanges
          // the element at list position 2.
          val replterm1 = vals(pos - 2)
          val vals2 = remove_element(pos - 1, vals)
          val (replterm21, simplist1) = replterm1 replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          val rvals = insert_element(pos - 1, replterm21, vals2)
          val newapl = mkapl(rvals, vars, outs)
          (mkbcall(ope, newapl, cxp), simplist1) }
      }//bcall
      case Parasg1(asglist1) => {
        if (path.isEmpty || path.head == 0 || asglist1.length < path.head) throw fail
        val pos = path.head
        val replasg1 = asglist1(pos - 1)
        val asglist2 = remove_element(pos, asglist1)
        val (replasg21, simplist1) = replasg1 replace_term_assign(newterm, path.tail, oldterm, acilist)
        val asglist3 = insert_element(pos, replasg21, asglist2)
        (mkparasg1(asglist3), simplist1)  }
      // Only the condition, number 1, can be rewritten; the body is kept as it is.
      case aw : AnyWhile  => {
        if (path.isEmpty) throw fail
        else if (path.head == 1) {
          val (sbxp1, simplist) = aw.bxp replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          (aw.AnyWhile_noeqcheck(sbxp1, aw.prog), simplist) }
        else throw fail  }
      // Other program kinds are returned unchanged with an empty rule list, whatever the path.
      case _ => (this, Nil)
    }//replace_term_prog

}
