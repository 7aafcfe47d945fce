package kiv.parserv11

import beaver._
import kiv.parser.Parse
import kiv.util.Parsererror

/**
 * Tables are built once, on first access, and shared by every parser.
 */
object GeneratedParserv11 {
  /** Parsing tables of the generated Beaver parser. */
  val PARSING_TABLES = new ParsingTables(classOf[GeneratedParserv11])

  /** The names of the generated parser's terminal codes (the constants of Parserv11Base.Terminals). */
  private lazy val generatednames: Map[Short, String] =
    classOf[Parserv11Base.Terminals].getFields.toList.filter(_.getType == java.lang.Short.TYPE)
      .map(f => (f.getShort(null), f.getName)).toMap

  /** The code of the generated parser for each scanner code (Terminals), by the terminal's name;
   * -1 for a terminal the grammar does not use. */
  private val tokencodes: Array[Short] = {
    // by the constants of Parserv11Base.Terminals (NAMES skips the codes of the goal markers)
    val generated: Map[String, Short] = generatednames.map(_.swap)
    val codes = Array.fill[Short](Terminals.NAMES.length + 9)(-1)
    Terminals.NAMES.zipWithIndex.foreach { case (n, idx) =>
      // NAMES has no entries for the goal codes 403 to 411 (see Terminal.toString)
      val code = if (idx <= 402) idx else idx + 9
      codes(code) = generated.getOrElse(n, -1.toShort)
    }
    codes
  }

  /** The alternative goal marker of the generated parser for a code of ParseGoals, or None
   * if the grammar has no such goal. */
  def goalcode(goal: Short): Option[Short] = {
    val names = Map(ParseGoals.expr -> "expr", ParseGoals.patexpr -> "patexpr", ParseGoals.seq -> "seq",
      ParseGoals.prog -> "prog", ParseGoals.any -> "any", ParseGoals.spec -> "spec",
      ParseGoals.exceptionspec -> "exceptionspec", ParseGoals.exprlist -> "exprlist", ParseGoals.patseq -> "patseq")
    names.get(goal).flatMap(n =>
      try Some(classOf[Parserv11Base.AltGoals].getField(n).getShort(null))
      catch { case _: NoSuchFieldException => None })
  }

  /** A token of the generated parser with the text it was read from. */
  private class Token(id: Short, start: Int, end: Int, value: AnyRef, val text: String) extends Symbol(id, start, end, value)

  /** The scanner's tokens with the codes of the generated parser and their text. */
  private class Recoded(scanner: Scanner) extends Scanner {
    def nextToken(): Symbol = {
      val t = scanner.nextToken()
      val id = t.getId
      val code = if (id >= 0 && id < tokencodes.length) tokencodes(id) else -1.toShort
      if (code < 0) {
        throw Parsererror("Unexpected " + t + " at line " + Symbol.getLine(t.getStart) + ", column " + Symbol.getColumn(t.getStart))
      }
      new Token(code, t.getStart, t.getEnd, t.value, scanner match { case l: Lexerv11 => l.yytext() case _ => "" })
    }
  }

  /** Syntax errors end the parse (no error recovery). */
  private object Errors extends Parser.Events {
    override def scannerError(e: Scanner.Exception): Unit =
      throw Parsererror(List("Scanner error at line " + (e.line + 1) + ", column " + (e.column + 1) + ": " + e.getMessage), e)
    override def syntaxError(token: Symbol): Unit =
      throw Parsererror("Syntax error at line " + Symbol.getLine(token.getStart) + ", column " + Symbol.getColumn(token.getStart) +
        ": unexpected " + (token match {
          case t: Token if t.text.nonEmpty => t.text
          case _ => generatednames.getOrElse(token.getId, "symbol") + (if (token.value != null) " " + token.value else "")
        }))
  }
}

/**
 * The parser of the v11 syntax: the Beaver parser generated from src/main/beaver/Parserv11.grammar
 * (Parserv11Base) with the actions of Parserv11Actions over the parse's signature and variables.
 * parse(scanner, goal) takes a goal of ParseGoals and the scanner's codes of Terminals.
 */
class GeneratedParserv11(actions: Parse)
  extends Parserv11Base(GeneratedParserv11.PARSING_TABLES, new Parserv11Actions(actions)) {
  report = GeneratedParserv11.Errors

  override def parse(source: Scanner): AnyRef = super.parse(new GeneratedParserv11.Recoded(source))

  override def parse(source: Scanner, goal: Short): AnyRef = GeneratedParserv11.goalcode(goal) match {
    case Some(code) => super.parse(new GeneratedParserv11.Recoded(source), code)
    case None => throw Parsererror("The grammar has no goal " + goal)
  }
}
