//note: We sometimes use sequence a but have a sequence b on our mind.
//this is because often a is the input from the user (a string) which is then parsed to a sequence b
package kiv.communication

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, Expr, OpExceptionSpecification, Type, Tyvar, Xov}
import kiv.parser.Parse
import kiv.printer.Prettyprint.{lformat, xformat, xpp}
import kiv.util.Basicfuns.orl
import kiv.expr.FreeVars.free_exprlist
import kiv.fileio.GlobalFileDirNames.devgraph_file_name
import kiv.fileio.file.file_existsp
import kiv.instantiation.{Instlist, Substlist}
import kiv.rule.{InstResult, RuleIO}
import kiv.signature.{Currentsig, GlobalSig}
import kiv.util.Primitive.{detdifference_eq, fsts, indexOf_eq, subsetp_eq}
import kiv.parser.Parse.{parse_insttypedexprlist, parse_typedexprlist}
import kiv.util.Parsererror

import scala.reflect.ClassTag

trait InputValidator[T] {
  /**
   * This function should check if the input contains any errors and report them back by throwing an exception.
   * Otherwise it returns the parsed value of type T together with a human readable warning.
   * If the warning is the empty string, it is assumed that input is syntactically valid.
   * @param input String to check.
   * @param selected currently selected element or None if no element is selected
   * @return a pair with the validated and possibly modified input and a warning or the empty string
   */
  def validate(input: String, selected: Option[T]): (T, String)

  def stringify(input: T): String
}

trait SimpleInputValidator[T] extends InputValidator[T] {
  def validate(input: String): (T, String)

  /**
   * The selection plays no part in simple validators.
   */
  final override def validate(input: String, selected: Option[T]): (T, String) = validate(input)
}


trait StringInputValidator extends SimpleInputValidator[String] {
  override def stringify(input: String): String = input
}

object NullValidator extends StringInputValidator {
  /**
   * Accepts every string unchanged and never warns.
   */
  override def validate(input: String) = (input, "")
}

object ProjectValidator extends SimpleInputValidator[String] {
  override def validate(path: String): (String, String) = {
    // A directory counts as a project only if it contains the devgraph file.
    if (!file_existsp(path + "/" + devgraph_file_name))
      throw new Exception(s"$path does not contain a file named 'devgraph' and therefore cannot contain a project.")
    (path, "")
  }
  override def stringify(input: String): String = input
}

/**
 * This validator validates user input by parsing it. To decide whether the parsed object is really of type T, this
 * class uses type classes.
 * @param defvars free variables that might occur in the input
 * @param csig signature information needed by the parser
 */
class GenericParserValidator[T: ClassTag](val defvars: List[Xov], val csig : Currentsig) extends SimpleInputValidator[T] {
  override def validate(str: String) : (T, String) = Parse.parse_any(str, defvars, csig) match {
    // The ClassTag makes this type pattern a real runtime check despite erasure. For a generic T
    // only the outer class is tested, not its type arguments.
    case e : T => (e, "")
    case _ => throw new Parsererror(List("Error: parsing did not give expected type"))
  }

  override def stringify(t: T) = xpp(t)
}

class TermValidator(defvars: List[Xov], csig : Currentsig) extends GenericParserValidator[Expr](defvars, csig) {
  override def validate(str: String) = {
    val (e, warning) = super.validate(str)
    if (!e.termp) throw Parsererror("Your expression is no term")
    // All variables of the term must be in defvars, not just its free ones. Unlike the formula
    // validators, this is an error rather than a warning.
    val extravars = detdifference_eq(e.vars, defvars)
    if (!extravars.isEmpty) throw Parsererror("Your term contains variables "+extravars+" which are not free in the sequent")
    (e, warning)
  }
}

class GenValidator(defvars: List[Xov], csig : Currentsig, gensorts: List[Type]) extends GenericParserValidator[Expr](defvars,csig) {
  override def validate(str: String) = {
    val (e, warning) = super.validate(str)
    if (!e.termp) throw Parsererror("Your expression is no term")
    val extravars = detdifference_eq(e.vars, defvars)
    if (!extravars.isEmpty) throw Parsererror("Your term contains variables "+extravars+" which are not free in the sequent")
    // Function types and type variables are never generated. Tuple types always are, and any other
    // type must match one of the gensorts.
    if (e.typ.funtypep || e.typ.tyovp || !(e.typ.tupletypep ||
                                gensorts.exists(polysort => !polysort.match_type(e.typ).isEmpty)))
      throw Parsererror("Type of term is not generated")
    (e, warning)
  }
}

class FormulaValidator(val defvars : List[Xov], val csig : Currentsig, dlonly: Boolean) extends SimpleInputValidator[Expr] {
  override def validate(str: String):(Expr, String)= {
    val phi = Parse.parse_expr(str, defvars, csig)
    val typ = phi.typ
    if (typ != GlobalSig.bool_type)
      throw new Exception("the expression is not a formula")
    // With dlonly set, formulas that fail DLexprp are rejected as well.
    if (dlonly && !phi.DLexprp)
      throw new Exception("the expression is not a predicate logic formula")
    if (!defvars.isEmpty && !orl(subsetp_eq(phi.free, defvars), false))
      (phi, lformat("Warning: Variables ~A are not free in the sequent.",
                  detdifference_eq(phi.free, defvars)))
    else
      (phi, "")
  }

  override def stringify(e: Expr) = xpp(e)
}

class ExceptionSpecificationValidator(val defvars: List[Xov], val csig : Currentsig) extends SimpleInputValidator[List[ExceptionSpecification]] {
  override def validate(str: String): (List[ExceptionSpecification], String) = {
    (Parse.parse_exception_specification(str, defvars, csig), "")
  }

  override def stringify(exceptions: List[ExceptionSpecification]) = {
    exceptions.map({
      case OpExceptionSpecification(op, fma) => xpp(op) + " : " + xpp(fma)
      case DefaultExceptionSpecification(fma) => "default : " + xpp(fma)
    }).mkString(", ")

  }
}

class AssertionValidator(val defvars: List[Xov], val csig: Currentsig) extends SimpleInputValidator[Expr] {
  override def validate(str: String): (Expr, String) = {
    val phi = Parse.parse_expr(str, defvars, csig)
    val typ = phi.typ
    if (typ != GlobalSig.bool_type)
      throw new Exception("the expression is not a formula")
    // Beyond being boolean, the formula must pass assertionp.
    if (!phi.assertionp)
      throw new Exception("the expression is not a valid assertion")
    if (!defvars.isEmpty && !orl(subsetp_eq(phi.free, defvars), false))
      (phi, lformat("Warning: Variables ~A are not free in the sequent.",
        detdifference_eq(phi.free, defvars)))
    else
      (phi, "")
  }

  override def stringify(e: Expr): String = xpp(e)
}

/**
 * Verifies the user input for a substitution, especially that the variables on the left are a subset of the
 * right hand side. Verification errors are reported back as exceptions together with a human readable error message as text.
 */
class SubstlistValidator(val originalvars: List[Xov], val defvars: List[Xov], val csig : Currentsig, optframes: Option[(List[Xov], List[Xov])] = None) extends InputValidator[Substlist] {

  def originalSubstitution(vars: List[Xov], termlist: List[Expr]) : Substlist = {
    // Every variable of originalvars must occur in vars, or the lookup fails. Terms are reordered
    // to follow originalvars: vars (y, x) with terms (1, 2) and originalvars (x, y) give the terms
    // (2, 1).
    val originaltermlist = originalvars.map(x => termlist(indexOf_eq(vars, x)))
    new Substlist(originalvars, originaltermlist)
  }

  /**
   * parse an input string as a substitution. There are two different variable lists: a list with all the original variable (like the
   * instance variables in rule WFiind or the substitutions variables in allE) or the variables that we substitute in the semantics,
   * i.e. the ones that are selected in the left variable column. This should only make a difference for quantifier rules,
   * but for all other rules both lists should be basically the same.
   * @param input substitution as a string, e.g. x, 2, s === y * z
   * @return a substitution of all original variables (the ones from originalvars) or a sensible error message if the input is not valid
   */
  override def validate(input: String, selected: Option[Substlist]): (Substlist, String) = {
    val vars = RuleIO.sortedSubstitutionVariables(originalvars, selected)

    // Only the exact empty string is caught here. Whitespace-only input goes on to the parser.
    if (input == "")
      throw new Parsererror(List("Empty input"))
    // The brackets make the comma-separated input parse as one list. The term at position i is
    // parsed against the type of vars(i), so the order of vars matters.
    val termlist = parse_typedexprlist("[ " + input + " ]", vars.map(_.typ), defvars, csig)

    // Both too many and too few terms are rejected here. Without this check, the later positional
    // pairing would silently drop or miss terms.
    if (termlist.size != vars.size) {
      val s1 = "Expected " + (vars.size) + " terms, only " + (termlist.size) +
        " given"
      throw new Parsererror(List(s1))
    }
    optframes match {
      case Some((lemvs, goalvs)) =>
        // Each lemma frame variable must be substituted with a term that is itself one of the
        // goal's frame variables. The result lists the offending left-hand variables.
        val illegalvars = fsts(vars.zip(termlist).filter(xy => lemvs.contains(xy._1) && !goalvs.contains(xy._2)))
        if (!illegalvars.isEmpty) {
          throw Parsererror(xformat("Frame variables ~{~A~^, ~} are not substituted with frame variable of the goal", illegalvars))
        }
      case _ => ()
    }
    // An unexpected free variable only yields a warning, not an error, so the caller can let the
    // user confirm. An empty defvars disables this check.
    if (!defvars.isEmpty && !subsetp_eq(free_exprlist(termlist), defvars))
      (originalSubstitution(vars, termlist),
        lformat("Warning: Variables ~A are not free in the sequent.\n                     Click Ok again to use this substitution anyway.",
          detdifference_eq(free_exprlist(termlist), defvars)))
    else (originalSubstitution(vars, termlist), "")
  }

  def stringify(substlist: Substlist): String = {
    // Drops the first and last character of the printed term list, matching the bracket pair that
    // validate wraps around the input. An empty printout would make tail throw.
    xpp(substlist.sutermlist).tail.init
  }
}

class InstlistValidator(val originalvars: List[Xov], val defvars: List[Xov], val csig : Currentsig) extends InputValidator[Instlist] {

  def originalSubst(vars: List[Xov], termlist: List[Expr]) = (vars zip termlist).toMap

  /**
   * There are two different variable lists: a list with all the original variable (like the
   * instance variables in rule WFiind or the substitutions variables in allE) or the variables that we substitute in the semantics,
   * i.e. the ones that are selected in the left variable column. This should only make a difference for quantifier rules,
   * but for all other rules both lists should be basically the same.
   * @param input instantiation as a string, e.g. x, 2, s === y * z
   * @return a substitution of all original variables (the ones from originalvars)
   */
  //todo: merge this with InstresultValidator
  override def validate(input: String, selected: Option[Instlist]): (Instlist, String) = {
    val vars = RuleIO.sortedInstanceVariables(originalvars, selected)
    if (input == "")
      throw new Parsererror(List("Empty input"))
    val vartypes = vars.map(_.typ)
    // The type substitution of the current selection seeds both parsing and type matching, so type
    // variables it already fixed keep their instances.
    val inittysu = if (!selected.isEmpty) selected.get.tysubst else Map[Tyvar, Type]()
    val termlist = parse_insttypedexprlist("[ " + input + " ]", vartypes, Some(inittysu), defvars, csig)
    if (termlist.size != vars.size) {
      val s1 = "Expected " + (vars.size) + " terms, only " + (termlist.size) +
        " given"
      throw new Parsererror(List(s1))
    }
    val termtypes = termlist.map(_.typ)
    // Every term type must be an instance of its variable's type under one common type
    // substitution extending inittysu. Empty means no such substitution exists.
    val opttysubst = kiv.expr.Acmatch.mtch_typelist(vartypes, termtypes, inittysu)
    if (opttysubst.isEmpty)
      throw new Parsererror(List(xformat("Types~%~{~A~^, ~}~%of terms~%~{~A~^, ~}~%are not type consistent instances of types~%~{~A~^, ~}~%of the variables~%~{~A~^, ~}~%",
        termtypes, termlist, vartypes, vars)))
    val warningMsg =
      if (!defvars.isEmpty && !subsetp_eq(free_exprlist(termlist), defvars))
        lformat("Warning: Variables ~A are not free in the sequent.\n                     Click Ok again to use this substitution anyway.",
          detdifference_eq(free_exprlist(termlist), defvars))
      else ""
    (new Instlist(originalSubst(vars, termlist), opttysubst.get), warningMsg)
  }

  def stringify(instlist: Instlist): String = {
    val su = instlist.subst
    // Iterates in originalvars order and skips variables that have no binding, so the output can
    // list fewer terms than there are variables.
    val termstrings = for (v <- originalvars;
                           x <- su.get(v)) yield xpp(x)
    xformat("~{~A~^, ~}", termstrings)
  }
}

/**
 * Does roughly the same as InstlistValidator.validate, but additionally uses an expression (origlhs)
 * and returns an object of type InstResult (with restlhs etc).
 * The selected element is used for the initial type substitution.
 * @param originalvars variable names for which we need values. N.b.: some rules like allE have more than one (allAE, allAAE)
 * @param defvars list of free variables that might occur in the user input
 * @param origlhs expression that is instantiated if nothing is selected
 * @param csig signature information needed by the parser
 */
class InstResultValidator(val originalvars: List[Xov], val defvars: List[Xov], val origlhs: Expr, val csig: Currentsig) extends InputValidator[InstResult] {
  def originalSubst(vars: List[Xov], termlist: List[Expr]) = (vars zip termlist).toMap

  override def validate(input: String, selected: Option[InstResult]): (InstResult, String) = {
    val vars = RuleIO.sortedInstanceVariables(originalvars, selected.map(_.instlist))
    if (input == "")
      throw new Parsererror(List("Empty input"))
    val vartypes = vars.map(_.typ)
    val inittysu = if (!selected.isEmpty) selected.get.instlist.tysubst else Map[Tyvar, Type]()
    val termlist = parse_insttypedexprlist("[ " + input + " ]", vartypes, Some(inittysu), defvars, csig)

    if (termlist.size != vars.size) {
      val s1 = "Expected " + (vars.size) + " terms, only " + (termlist.size) +
        " given"
      throw new Parsererror(List(s1))
    }
    val termtypes = termlist.map(_.typ)
    val opttysubst = kiv.expr.Acmatch.mtch_typelist(vartypes, termtypes, inittysu)
    if (opttysubst.isEmpty) {
      throw new Parsererror(List(xformat("Types~%~{~A~^, ~}~%of terms~%~{~A~^, ~}~%are not type consistent instances of types~%~{~A~^, ~}~%of the variables~%~{~A~^, ~}~%",
        termtypes, termlist, vartypes, vars)))
    }

    val su = originalSubst(vars, termlist)
    val tysu = opttysubst.get
    // With a selection, its instantiated lhs, rest and used simplifications are reused as they
    // are, not recomputed from the new terms. Without one, origlhs is instantiated with the
    // entered terms, with no rest and no simplifications.
    val (selinstlhs, selrestlhs, selsimps) = if (!selected.isEmpty) {
      (selected.get.instlhs, selected.get.restlhs, selected.get.usedsimps)
    } else (origlhs.inst(su, tysu, true, false), None, List())
    val warningMsg = if (!defvars.isEmpty && !subsetp_eq(free_exprlist(termlist), defvars))
      lformat("Warning: Variables ~A are not free in the sequent.\n                     Click Ok again to use this substitution anyway.",
        detdifference_eq(free_exprlist(termlist), defvars))
    else ""
    (InstResult(new Instlist(su, tysu), selinstlhs, selrestlhs, selsimps), warningMsg)
  }

  def stringify(instres: InstResult): String = {
    val su = instres.instlist.subst
    val termstrings = for (v <- originalvars;
                           x <- su.get(v)) yield xpp(x)
    xformat("~{~A~^, ~}", termstrings)
  }
}
