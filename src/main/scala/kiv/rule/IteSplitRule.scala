package kiv.rule

import kiv.expr.{Ap, Expr}
import kiv.expr.FormulaPattern._
import kiv.kivstate.Devinfo
import kiv.gui.OutputFunctions
import kiv.proof.{TreeConstrs, Text, Seq, Tree, Goalinfo, Basicgoaltype}
import kiv.util.Basicfuns

/**
 * Splits one if-then-else term inside a formula on the side given by loc into two premises: one
 * where the condition holds and one where it does not.
 */
class IteSplitRule(loc: Fmaloc, name: String) extends Rule(name, Set(Basicgoaltype)) {
  override def check(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo): Testresult = {
    /**
     * Checks if an expression contains if-thens-else terms.
     */
    def checkExpr(expr: Expr): Boolean = expr match {
      case Ite(phi, t0, t1) => true
      // do not recurse into junctors
      case Con(_, _) => false
      case Dis(_, _) => false
      case Imp(_, _) => false
      case Neg(_) => false
      case Equiv(_, _) => false
      // The function symbol is searched like an argument, so a path index of 1 selects fct and
      // index k+1 selects the k-th argument.
      case Ap(fct, termlist) => (fct::termlist).exists(checkExpr)
      case _ => false
    }

    // Gives Oktestres only if some formula on this rule's side has an if-then-else reachable
    // through applications alone.
    if(getRelevantFmas(seq).exists(checkExpr)) Oktestres else Notestres
  }

  override def checkArguments(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, args: Rulearg): Testresult = {
    /**
     * Checks if the given path leads to an if-then-else expression.
     */
    def checkPath(expr: Expr, path: List[Int]): Boolean = {
      if(path.isEmpty)
        return expr match {
          case Ite(_, _, _) => true
          case _ => false
        }
      expr match {
        case Con(_, _) => false
        case Dis(_, _) => false
        case Imp(_, _) => false
        case Neg(_) => false
        case Equiv(_, _) => false
        // Paths must stop at the outermost if-then-else. Nested ones are never offered as splits.
        case Ite(_, _, _) => false
        case Ap(fct, terms) =>
          // Bound is terms.length+1 because the one-based index also counts fct.
          if(path.head > terms.length+1) false
          else {
            val allterms = fct::terms
            checkPath(allterms(path.head-1), path.tail)
          }
        case _ => false
      }

    }

    args match {
      case Casedarg(fmapos, path) =>
        if(fmapos.theloc != loc) return Notestres
        val fma = seq.get_fma_from_fmapos(fmapos)
        if(checkPath(fma, path)) Oktestres else Notestres
      case Fmaposarg(fmapos) =>
        if(fmapos.theloc != loc) return Notestres
        // Rejects a position without splits, so the min in noninteractiveApply is never called on
        // an empty list.
        Basicfuns.orl({
          val Seqfmapos: Expr = seq.get_fma_from_fmapos(fmapos)
          val ites = findIteSplits(Seqfmapos)
          if(!ites.isEmpty) Oktestres else Notestres
        }, Notestres)
      case _ => Notestres
    }
  }

  override def update(tree: Tree, goalinfo : Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    // Order must match the premises built in noninteractiveApply: condition added to the
    // antecedent first, then to the succedent.
    List(goalinfo.add_new_ant_finfo, goalinfo.add_new_suc_finfo)

  override def interactiveApply(seq: Seq, goalinfo : Goalinfo, testres: Testresult, devinfo : Devinfo): Ruleresult = {
    // build list of possible if-then-else splits
    val fmas = getRelevantFmas(seq).zipWithIndex
    val fmaLocPaths = fmas.flatMap {
      case (fma, fmaIndex) =>
        // fmaIndex is zero-based, but we need a one-based index
        findIteSplits(fma).map {
          case (iteexpr, path) => (iteexpr, fmaIndex+1, path)
        }
    }
    // let the user choose one split
    val fmalabels = OutputFunctions.format_fmas(fmaLocPaths.map(_._1))
    val (selectedindex, _) = OutputFunctions.print_buttonlist(
      "If-Then-Else Split",
      "Select a formula for applying an if-then-else split:",
      fmalabels)
    // The button index is one-based.
    val (_, pos, path) = fmaLocPaths(selectedindex-1)
    // apply the selected rule
    val args = Casedarg(Fmapos(loc, pos), path)
    noninteractiveApply(seq, goalinfo, testres, devinfo, args)
  }

  override def noninteractiveApply(seq: Seq, goalinfo : Goalinfo, testres: Testresult, devinfo : Devinfo, args: Rulearg): Ruleresult = {
    val (fma: Expr, fmapos: Fmapos, path: List[Int]) = args match {
      case Casedarg(pos, path) => (seq.get_fma_from_fmapos(pos), pos, path)
      case Fmaposarg(pos) =>
        val fma: Expr = seq.get_fma_from_fmapos(pos)
        val splits = findIteSplits(fma)
        // Without an explicit path, the shallowest split is taken.
        val (_, path) = splits.min(Ordering.by((split: (Expr, List[Int])) => split._2.length))
        (fma, pos, path)
      case _ => throw Basicfuns.fail
    }
    val (phi, t0, t1) = applyIteSplit(fma, path)
    val (ant, suc) = (seq.ant, seq.suc)
    // Appending phi at the end leaves fmapos pointing at the same formula. The first premise
    // assumes phi and keeps the then-branch t0.
    val seq0 = TreeConstrs.mkseq(ant :+ phi, suc).repl(fmapos, t0)
    // The second premise puts phi in the succedent, i.e. phi false, and keeps the else-branch t1.
    val seq1 = TreeConstrs.mkseq(ant, suc :+ phi).repl(fmapos, t1)
    val tree = TreeConstrs.mkvtree(seq, List(seq0, seq1), Text(name))
    Ruleresult(name, tree, Refineredtype, args, Casedrestarg(fmapos, path), testres)
  }

  /**
   * Finds all possible if-then-else splits in the given expression.
   *
   * Answer has the form (ite, path) where ite is an if-then-else expression and path is the path to
   * this expression inside the given expression.
   *
   * @param expr Expression to search in.
   * @return All possible if-then-else splits in the given expression.
   */
  private def findIteSplits(expr: Expr): List[(Expr, List[Int])] = expr match {
    case Ite(phi, t0, t1) => List((expr, List()))
    // do not recurse into junctors
    case Con(_, _) => List()
    case Dis(_, _) => List()
    case Imp(_, _) => List()
    case Neg(_) => List()
    case Equiv(_, _) => List()
    case Ap(fct, termlist) =>
      val params = fct::termlist // conveniently, treat the function symbol like a normal argument
    (for(i <- 1 to params.length) yield
      findIteSplits(params(i-1)).map {
        case (iteexpr, path) => (iteexpr, i::path)
      }).toList.flatten
    case _ => List()
  }

  /**
   * Applies an if-then-else split.
   *
   * @param expr Expression to split on.
   * @param path Path to the if-then-else expression to split inside expr.
   * @return A tuple (phi, t0, t1) obtained by an if-then-else split, with phi being the splitting formula.
   */
  private def applyIteSplit(expr: Expr, path: List[Int]): (Expr, Expr, Expr) = {
    if(path.isEmpty)  {
      assert(expr.itep)
      expr match {
        case Ite(phi, t0, t1) => (phi, t0, t1)
      }
    } else {
      assert(expr.app && !expr.itep && !expr.conp && !expr.disp && !expr.equivp && !expr.impp && !expr.negp)
      expr match {
        case Ap(fct, termlist) =>
          val params: List[Expr] = fct::termlist
          val index = path.head-1
          assert(path.head <= params.length)
          // For f(x, ite(b, y, z)) with path List(3), this yields (b, f(x, y), f(x, z)).
          val (phi, t0, t1) = applyIteSplit(params(index), path.tail)
          val params0 = params.updated(index, t0)
          val params1 = params.updated(index, t1)
          (phi, Ap(params0.head,params0.tail), Ap(params1.head, params1.tail))
      }
    }
  }

  private def getRelevantFmas(seq: Seq) = loc match {
      case Leftloc => seq.ant
      case Rightloc => seq.suc
    }
}

object IteSplitLeft extends IteSplitRule(Leftloc, "if-then-else left")
object IteSplitRight extends IteSplitRule(Rightloc, "if-then-else right")
