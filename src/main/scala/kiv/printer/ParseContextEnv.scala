package kiv.printer

import kiv.communication.ContextNode
import kiv.expr.Expr
import kiv.parser.{AnySymAndLocation, Location, Parse, PreExpr, PreFl, PreSeq, SourceLocation}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util.KIVError

/**
 * The parse of a sequent as the window shows it: the sequent is printed as the printer lays it
 * out and parsed back, keeping the pre-objects of the parse with their locations in the text. The
 * context is the context tree of the shown text: its root gives where the sequent's text begins
 * and how long it is. A text that cannot be parsed back, or that is not the one shown (its length
 * differs from the context's), gives an environment without pre-objects.
 */
class ParseContextEnv(val seq: Seq, val context: ContextNode) {

  /** The text of the sequent, as the printer prints it within the current line width. */
  val text: String = Prettyprint.xpp(seq)

  /** The position of the sequent's text in the shown text. */
  private val offset: Int = if (context == null || context.is_empty) 0 else context.start

  private def matches_context: Boolean =
    context == null || context.is_empty || context.getLength == text.length

  /** The pre-sequent of the text (a PreSeq), null if the text cannot be parsed back. */
  val preobj: Any =
    if (!matches_context) null
    else
      try Parse.parse_preseq(text, seq.free, seq.currentsig.cursig_union(GlobalSig.readcurrentsig()))
      catch { case _: KIVError => null }

  /**
   * The pre-objects below the formula lists of the sequent (expressions, programs, variable lists,
   * ...) with their locations in the shown text and their depth, parents before their parts.
   * Tokens (keywords, names) are no pre-objects of their own, nor are expressions left unresolved
   * (without resexpr).
   */
  private val objects: List[(SourceLocation, Location, Int)] = {
    val res = List.newBuilder[(SourceLocation, Location, Int)]
    val visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap[AnyRef, java.lang.Boolean]())
    def walk(x: Any, depth: Int): Unit = x match {
      case _: AnySymAndLocation => ()
      case ref: AnyRef if visited.contains(ref) => ()
      case sl: SourceLocation with Product =>
        visited.add(sl)
        val d = sl match {
          case _: PreSeq | _: PreFl => depth
          case pe: PreExpr if pe.resexpr == null => depth
          case _ =>
            sl.location.foreach(loc => res += ((sl, shift(loc), depth)))
            depth + 1
        }
        sl.productIterator.foreach(walk(_, d))
      case it: Iterable[_] => it.foreach(walk(_, depth))
      case opt: Option[_] => opt.foreach(walk(_, depth))
      case p: Product if p.getClass.getName.startsWith("scala.Tuple") => p.productIterator.foreach(walk(_, depth))
      case _ => ()
    }
    walk(preobj, 0)
    res.result()
  }

  private def shift(loc: Location): Location =
    if (offset == 0) loc else loc.copy(position = loc.position + offset)

  /** The innermost pre-object whose location contains the text position pos. */
  def find_obj(pos: Int): Option[Any] = {
    val found = objects.filter(_._2.contains(pos))
    if (found.isEmpty) None
    else Some(found.minBy { case (_, loc, depth) => (loc.length, -depth) }._1)
  }

  /** All locations in the text of the expression e (none for null). */
  def find_locs_for_expr(e: Expr): Iterable[Location] =
    if (e == null) Nil
    else objects.collect { case (pe: PreExpr, loc, _) if pe.resexpr == e => loc }.distinct
}
