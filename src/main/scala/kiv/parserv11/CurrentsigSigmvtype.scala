package kiv.parserv11

import kiv.expr.{NumOp, Outfixsym, TyCo, Xov}
import kiv.mvmatch._
import kiv.prog.Proc
import kiv.signature.{Currentsig, GlobalSig}

/**
 * Classifies the names of the scanner by the entries of a signature (with its meta-variables).
 *
 * sigtype: 1 sort, 2 variable, 6 sort and variable, 3 procedure with a result, 4 procedure,
 * 7 postfix operation (priority 1, one argument), 8 prefix function and 10 prefix predicate
 * (priority -1, one argument), 11 method (priority 16), 30 + p for an operation of priority p
 * from -15 to 15 (negative: left associative, 0: ordinary function), 50-55 and 60-63 for a
 * variable, sort or function that is also a postfix operation or method (the scanner's
 * cases), 46 for a symbol that is only something else; 0 for unknown names.
 * outsigtype: the kind of the outfix operation whose closing symbol the name is (1 ordinary,
 * 2 infix, 3 prefix, 4 postfix), 0 otherwise.
 * mvtype: 1 formula list, 2 expression, 3 term, 4 program, 6 variable, 7 declaration list,
 * 8 variable list, 10 parallel assignment, 11 operation, 12 handler list, 13 exception
 * specification list meta-variable; 0 otherwise.
 */
class CurrentsigSigmvtype(csig: Currentsig) extends Isigmvtype {

  private def entries(str: String): List[Any] = csig.entries(Symbol(str))

  private def opkind(op: NumOp): Int = {
    val nargs = if (op.typ.funtypep) op.typ.typeargs.length - 1 else 0
    if (op.prioint == 16) 11
    else if (nargs == 1 && op.prioint == 1) 7
    else if (nargs == 1 && op.prioint == -1) { if (op.typ.typeargs.last == GlobalSig.bool_type) 10 else 8 }
    else if (op.prioint >= -15 && op.prioint <= 15) 30 + op.prioint
    else 30
  }

  def sigtype(str: String): Int = {
    val es = entries(str)
    if (es.isEmpty) 0
    else {
      val sortp = es.exists(_.isInstanceOf[TyCo])
      val xovp = es.exists(_.isInstanceOf[Xov])
      val opkinds = es.collect { case op: NumOp => opkind(op) }
      val postfixp = opkinds.contains(7)
      val methodp = opkinds.contains(11)
      val fctp = opkinds.contains(30)
      val procs = es.collect { case p: Proc => p }
      if (xovp && (postfixp || methodp)) (if (sortp) 54 else 50) + (if (methodp) 1 else 0)
      else if (fctp && (postfixp || methodp)) (if (sortp) 62 else 60) + (if (methodp) 1 else 0)
      else if (sortp && (postfixp || methodp)) 52 + (if (methodp) 1 else 0)
      else if (sortp && xovp) 6
      else if (sortp) 1
      else if (xovp) 2
      else if (procs.nonEmpty) { if (procs.head.proctype.resulttype != GlobalSig.unit_type) 3 else 4 }
      else if (opkinds.nonEmpty) opkinds.head
      else 46
    }
  }

  def outsigtype(str: String): Int =
    entries(str).collectFirst { case op: NumOp if Outfixsym.outfixsymp(op.opsym) => op } match {
      case Some(op) => op.prioint match {
        case 0 => 1
        case -1 => 3
        case 1 => 4
        case _ => 2
      }
      case None => 0
    }

  /**
   * The kind of a meta-variable that the signature does not know, by its name (as the calculus'
   * patterns name them, see kiv.tl.RGbasic): $vl... variable lists, $alpha... / $beta... programs,
   * $asg... parallel assignments, $vdl... declaration lists, $ehl... handler lists, $esl...
   * exception specification lists, $op... operations, $Gamma... / $Delta... formula lists; any
   * other name (0) is an expression meta-variable whose type is inferred.
   */
  private def namemvtype(str: String): Int = {
    val base = str.stripPrefix("$").reverse.dropWhile(_.isDigit).reverse
    base match {
      case "vl" => 8
      case "alpha" | "beta" => 4
      case "asg" => 10
      case "vdl" => 7
      case "ehl" => 12
      case "esl" => 13
      case "op" => 11
      case "Gamma" | "Delta" => 1
      case _ => 0
    }
  }

  def mvtype(str: String): Int = entries(str).collectFirst {
    case _: Flmv => 1
    case _: Exprmv => 2
    case _: Termmv => 3
    case _: Progmv => 4
    case _: Xmv => 6
    case _: Vdlmv => 7
    case _: Vlmv => 8
    case _: Parasgmv => 10
    case _: Opmv => 11
    case _: Ehlmv => 12
    case _: Eslmv => 13
  }.getOrElse(namemvtype(str))
}
