package kiv.parser

import kiv.printer.Prettyprint
import kiv.util.Typeerror

/**
 * Helper method that adds labels to a given DTL program.
 */
object LabelPreProg {

  /**
   * Add labels to some text containing an PExpr.
   *
   * @param text Text to add labels to.
   * @param preProg Result of parsing the text parameter with the parser.
   * @param labelPrefix String prepended in front of all labels.
   * @param startIndex Number of the first label.
   * @param space_for_labels How many decimal places will be reserved for the number part of the label.
   * @return A copy of text with labels added.
   */
  def labelPreProg(text: String,
                   preProg: PrePExpr,
                   labelPrefix: String = "L",
                   startIndex: Int = 1,
                   space_for_labels: Int = 2): String = {
    // Starts one below startIndex because nextLabel increments before use, so the first label gets
    // startIndex.
    var lastIndex: Int = startIndex - 1 // scalastyle:off
    // Builds a zero-padded format: with space_for_labels = 2 it is "%02d", so 7 prints as "07".
    val formatter: String = "%0" + space_for_labels.toString + "d" // todo: factor out label related stuff, same for labelppexpr
    val separator: String = " :- "
    // String.split drops trailing empty strings, so trailing newlines in text are not kept in the
    // result.
    var lines: Array[String] = text.split("\n")
    var firstLine: Int = -1
    var lastLine: Int = -1

    def nextLabel(): String = {
      lastIndex += 1
      // todo: use Try, wrap into tryleft.
      if (lastIndex >= math.pow(10, space_for_labels.toDouble))
        throw new IllegalArgumentException("space_for_labels is too small.")

      return String.format(formatter, Int.box(lastIndex))
    }

    def startsWithLabel(lineIndex: Int): Boolean = return lines(lineIndex).startsWith(labelPrefix)

    def labelLine(lineIndex: Int): Unit = {
      // A line that already begins with labelPrefix is left unchanged and uses up no label number.
      if (!startsWithLabel(lineIndex))
        lines(lineIndex) = labelPrefix + nextLabel() + separator + lines(lineIndex)

      // firstLine and lastLine record the first and last line labeled in traversal order; they
      // bound the indentation pass.
      if (firstLine == -1) firstLine = lineIndex
      lastLine = lineIndex;
    }

    def indentLine(lineIndex: Int): Unit =
      // Indent width matches a label's width: "L" (1) + 2 digits + " :- " (4) gives 7 spaces, so
      // unlabeled lines align with labeled ones.
      lines(lineIndex) = " " * (space_for_labels + labelPrefix.length + separator.length) + lines(lineIndex)

    // todo: should just restrict the type of all methods in question instead of throwing a generic error at runtime.
    def notImplemented(preProg: PrePExpr): Unit =
      throw Typeerror("Unexpected program in labelPreProg:" + Prettyprint.xpp(preProg), preProg.location)

    // labelFirst: if set to true the first program will get a label
    def labelPreExpr(preExpr: PrePExpr, labelFirst: Boolean = true): Unit = preExpr match {
      // for these elementary programs we can simply label the new line.
      case PreSkip(StringAndLocation(_, location)) => if (labelFirst) labelLine(location.line)
      case PreAbort(StringAndLocation(_, location)) => if (labelFirst) labelLine(location.line)

      // we do not want to add labels to non-dtl program parts.
      case PrePblocked(_) | PrePstar(_, _) | PreWhen(_, _) => notImplemented(preExpr)
      // we reached a leaf-part of the DTL program tree.
      case PreAtomic(_, _, _, _) => notImplemented(preExpr)

      // prog1 keeps labelFirst, prog2 always gets a label.
      case PreComp(prog1: PrePExpr, prog2: PrePExpr) => {
        // prog2 always gets a label, but prog1 inherits labelFirst, so an enclosing construct can
        // suppress the first statement's label.
        labelPreExpr(prog1, labelFirst)
        labelPreExpr(prog2)
      }
      case PreRpar(prog1: PrePExpr, prog2: PrePExpr) => notImplemented(preExpr)  // todo same as Comp?
      case PreSpar(prog1: PrePExpr, prog2: PrePExpr) => notImplemented(preExpr)  // todo same as Comp?
      case PreApar(prog1: PrePExpr, prog2: PrePExpr) => notImplemented(preExpr)  // todo same as Comp?
      case PrePor(prog1: PrePExpr, _, prog2: PrePExpr) => {
        labelPreExpr(prog1)
        labelPreExpr(prog2)
      }
      case PreItlpor(prog1: PrePExpr, _, prog2: PrePExpr) => {
        // Neither branch labels its first statement.
        labelPreExpr(prog1, false)
        labelPreExpr(prog2, false)
      }
      case PreIntPar(_, prog1: PrePExpr, _, prog2: PrePExpr, _, _) => notImplemented(preExpr)

      case PreIf(StringAndLocation(_, ifLocation), _, _, prog1: PrePExpr, _, prog2) => {
        if (labelFirst) labelLine(ifLocation.line)
        labelPreExpr(prog1)
        prog2 match {
          case Some(actualProg2) => labelPreExpr(actualProg2)
          case None =>
        }
      }
      case PreItlIf(StringAndLocation(_, ifLocation), _, _, prog1: PrePExpr, _, prog2) => {
        // The Itl variants label their own line regardless of labelFirst.
        labelLine(ifLocation.line)
        labelPreExpr(prog1, false)
        prog2 match {
          case Some(actualProg2) => labelPreExpr(actualProg2, false)
          case None =>
        }
      }

      case PreWhile(StringAndLocation(_, whileLocation), _, _, prog: PrePExpr) => {
        if (labelFirst) labelLine(whileLocation.line)
        labelPreExpr(prog)
      }
      case PreItlWhile(StringAndLocation(_, whileLocation), _, _, prog: PrePExpr) => {
        labelLine(whileLocation.line)
        labelPreExpr(prog, false)
      }
      case PreProgmv(_, _) => notImplemented(preExpr)
      case PreParasg1(patassignlist1) => {
        val first_assign: PreAssign = patassignlist1.head
        val first_expr: PreExpr = first_assign.getAllPreExprs.head
        // Labels the line where the first expression of the first assignment begins.
        labelLine((first_expr.locations.head).line) // Line of first line used in the parallel assign expression.
      }
      case PreParasgmv(_, _) => notImplemented(preExpr)
      case PreParasg3(_, _, _) => notImplemented(preExpr)
      case PreLoop(StringAndLocation(_, loopLocation), prog: PrePExpr, _, _) => {
        labelLine(loopLocation.line)
        labelPreExpr(prog)
      }
      case PreCall(proc, _) => if (labelFirst) labelLine(proc._loc.line)
      case precall: PrePrecall => if (labelFirst) labelLine(precall.procsym.loc.line)
      case PreBcall(proc, _, _) => if (labelFirst) labelLine(proc._loc.line)

      case choose: PreChoose if choose.chooseToken != null => {
        if (labelFirst) labelLine(choose.chooseToken.loc.line)
        labelPreExpr(choose.prog)
        choose.prog2 match {
          case Some(actualProg2) => labelPreExpr(actualProg2)
          case None =>
        }
      }
      case itlchoose: PreItlchoose if itlchoose.chooseToken != null => {
        labelLine(itlchoose.chooseToken.loc.line)
        labelPreExpr(itlchoose.prog, false)
        itlchoose.prog2 match {
          case Some(actualProg2) => labelPreExpr(actualProg2, false)
          case None =>
        }
      }
      case forall: PreForall if forall.forallToken != null => notImplemented(preExpr)

      case let: PreLet if let.letToken != null => {
        if (labelFirst) labelLine(let.letToken.loc.line)
        labelPreExpr(let.prog)
      }
      case itllet: PreItllet if itllet.letToken != null => {
        if (labelFirst) labelLine(itllet.letToken.loc.line)
        labelPreExpr(itllet.prog, false)
      }
      case _: PreReturnProg => notImplemented(preExpr)
      case annotated: PreAnnotated => annotated.optlabel match {
        // Annotated programs without a label are labeled as if their inner program stood alone,
        // with labelFirst reset to true.
        case None => if (annotated.optProg.nonEmpty) labelPreExpr(annotated.optProg.get)
        case _ => notImplemented(preExpr)
      }
      case _: PreLabeled => notImplemented(preExpr)
      case PreExprprog(_, _, _) => notImplemented(preExpr)
      case PreAwait(_, _) => notImplemented(preExpr)
      case _: Interleaving | PreThrow(_, _) | PreTryCatch(_, _, _, _) => notImplemented(preExpr)
      // in case we where handed a fomula or other non-program.
      case PrePAp(_, _) => notImplemented(preExpr)
    }

    labelPreExpr(preProg)
    // nothing was labeled: there is no line range to indent
    if (firstLine != -1)
      for (i <- firstLine to lastLine)
        // Only lines between the first and last labeled line are indented; lines outside that
        // range keep their original text.
        if (!startsWithLabel(i)) indentLine(i)

    lines.mkString("\n")
  }
}
