/*
 * Attaches generated labels to program trees, reads labels back out of a program, and renames
 * label prefixes while keeping their numbers. The two labelProg overloads reset a shared counter
 * through initLabels and then walk the tree. Each new name comes from nextLabel, and chosen nodes
 * are wrapped in Labeled3 along with the calling procedure and the variables in scope.
 * LabelOptions decide how far labelling reaches inside Atomic blocks. progLabels and
 * findUniqueLabelPrefix collect existing labels, and the replaceLabelPrefixes overloads rebuild a
 * tree in which each Labeled3 or Annotated label gets a new prefix.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.prog.LabelOptions.LabelOptions
import kiv.util._
import kiv.instantiation.Substlist
import StringFct._

object ProgLabelling{
	/**
	 * Counter state shared by initLabels and nextLabel, held in dynamic variables. Each labelProg
	 * run calls initLabels before drawing names, and numbering then continues across all nodes of
	 * that run.
	 */
	private val labelPrefix = new KIVDynamicVariable("lbl")
	private val labelIndex  = new KIVDynamicVariable(1)

	/**
	 * Restarts numbering at 1 with the given prefix, so two runs with the same prefix over the
	 * same program produce the same names.
	 */
	private def initLabels (prefix : String) = {labelIndex.value = 1; labelPrefix.value = prefix}
	/**
	 * Pads the index to at least two digits: prefix lbl with index 1 gives lbl01, index 12 gives
	 * lbl12, and index 100 gives lbl100. The index is bumped after use, so each call in a run
	 * returns a new name.
	 */
	private def nextLabel () : String =
	{
		val lbl = labelPrefix.value + "%02d".format(labelIndex.value)
		labelIndex.value = labelIndex.value + 1
		lbl
	}

	/**
	 * Returns a copy of theProg with Labeled3 wrappers added, each carrying a fresh label,
	 * callerproc and the variables in scope at that point. Labels are numbered in pre-order: a
	 * compound node draws its own label before its children are visited, so outer nodes get lower
	 * numbers, and siblings are numbered left to right.
	 */
	def labelProg(theProg : Prog, prefix : String, callerproc : Proc, accessibleVars : List[Xov], labelOptions : LabelOptions) : Prog =
	{
		// in_atomicp is true only below an Atomic that is descended into, which happens when
		// inAtomics is set. There most nodes stay unlabelled unless labelAll is set; labelCall
		// widens this for calls and labelInv for Itlwhile bodies.
		def labelProgRec (p : PExpr, vars : List[Xov], in_atomicp : Boolean) : Prog =
		{
			// vars is passed as both arguments, so each label records the variables visible at
			// this node, including those bound by an enclosing Let or Choose.
			val substlist = Substlist(vars, vars)

			p match
			{
				case at@Atomic(mt, bxp, prog) =>
					// Without inAtomics the whole atomic block gets one label and its body is left
					// untouched. With it, the block's label is drawn first and the body is then
					// walked with in_atomicp set.
					if (!labelOptions.inAtomics)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(at))
					else
					{
						val atomiclbl = nextLabel()
						val lprog = labelProgRec(prog, vars, true)
						Labeled3(atomiclbl, callerproc, None, substlist, Some(Atomic(mt, bxp, lprog)))
					}

				case Skip => Skip
				case Abort => Abort
				// Assignments inside an atomic stay bare unless labelAll is set; everywhere else
				// each assignment gets its own label.
				case pa : Parasg1 =>
					if (in_atomicp && !labelOptions.labelAll)
						pa
					else
						Labeled3(nextLabel(), callerproc, None, substlist, Some(pa))

				// Sequential composition is never labelled itself; only its parts are, prog1
				// before prog2, which fixes the label order.
				case Comp(prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Comp(lprog1, lprog2)

				case If(bxp, prog1, prog2) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val iflbl = nextLabel()
						val lprog1 = labelProgRec(prog1, vars, in_atomicp)
						val lprog2 = labelProgRec(prog2, vars, in_atomicp)
						Labeled3(iflbl, callerproc, None, substlist, Some(If(bxp, lprog1, lprog2)))
					}
					else
					{
						val lprog1 = labelProgRec(prog1, vars, in_atomicp)
						val lprog2 = labelProgRec(prog2, vars, in_atomicp)
						If(bxp, lprog1, lprog2)
					}

				case Itlif(bxp, prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Itlif(bxp, lprog1, lprog2)

				// A while draws two labels, first for the loop and then for its body wrapper. At
				// top level with prefix lbl and a fresh counter, the while is lbl01, the body
				// wrapper lbl02, and statements in the body start at lbl03. Inside an atomic
				// without labelAll, the body wrapper is still added.
				case While(bxp, prog) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val whilelbl = nextLabel()
						val invlbl = nextLabel()
						val lprog  = Labeled3(invlbl, callerproc, None, substlist, Some(labelProgRec(prog, vars, in_atomicp)))
						Labeled3(whilelbl, callerproc, None, substlist, Some(While(bxp, lprog)))
					}
					else
					{
						val invlbl = nextLabel()
						While(bxp, Labeled3(invlbl, callerproc, None, substlist, Some(labelProgRec(prog, vars, in_atomicp))))
					}

				// Itlwhile never gets a label of its own; its body is wrapped when outside an
				// atomic, or when labelAll or labelInv is set.
				case Itlwhile(bxp, prog) =>
					if (!in_atomicp || labelOptions.labelAll || labelOptions.labelInv)
					{
						val invlbl = nextLabel()
						val lprog  = Labeled3(invlbl, callerproc, None, substlist, Some(labelProgRec(prog, vars, in_atomicp)))
						Itlwhile(bxp, lprog)
					}
					else
					{
						val lprog  = labelProgRec(prog, vars, in_atomicp)
						Itlwhile(bxp, lprog)
					}

				case Loop(prog, cxp) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val looplbl = nextLabel()
						val lprog = labelProgRec(prog, vars, in_atomicp)
						Labeled3(looplbl, callerproc, None, substlist, Some(Loop(lprog, cxp)))
					}
					else
					{
						val lprog  = labelProgRec(prog, vars, in_atomicp)
						Loop(lprog, cxp)
					}

				// The let's bound variables are merged into vars with detunion_eq before the body
				// is walked, so labels inside see them. The let's own label lists only the outer
				// variables.
				case Let(vdl, prog) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val letlbl = nextLabel()
						val lprog = labelProgRec(prog, Primitive.detunion_eq(vars, for (x <- vdl) yield x.vari), in_atomicp)
						Labeled3(letlbl, callerproc, None, substlist, Some(Let(vdl, lprog)))
					}
					else
					{
						val lprog  = labelProgRec(prog, Primitive.detunion_eq(vars, for (x <- vdl) yield x.vari), in_atomicp)
						Let(vdl, lprog)
					}

				// The Itl forms of let, if, choose and or are never labelled; they only pass the
				// walk, and for Itllet the extended variables, down to their parts.
				case Itllet(vdl, prog) =>
					val lprog  = labelProgRec(prog, Primitive.detunion_eq(vars, for (x <- vdl) yield x.vari), in_atomicp)
					Itllet(vdl, lprog)

				// Only prog1 sees the chosen variables vl; prog2, the alternative branch, is
				// walked with the outer variables.
				case Choose(vl, bxp, prog1, prog2) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val chooselbl = nextLabel()
						val lprog1 = labelProgRec(prog1, Primitive.detunion_eq(vars, vl), in_atomicp)
						val lprog2 = labelProgRec(prog2, vars, in_atomicp)
						Labeled3(chooselbl, callerproc, None, substlist, Some(Choose(vl, bxp, lprog1, lprog2)))
					}
					else
					{
						val lprog1 = labelProgRec(prog1, Primitive.detunion_eq(vars, vl), in_atomicp)
						val lprog2 = labelProgRec(prog2, vars, in_atomicp)
						Choose(vl, bxp, lprog1, lprog2)
					}

				case Itlchoose(vl, bxp, prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, Primitive.detunion_eq(vars, vl), in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Itlchoose(vl, bxp, lprog1, lprog2)

				case Por(prog1, prog2) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val orlbl = nextLabel()
						val lprog1 = labelProgRec(prog1, vars, in_atomicp)
						val lprog2 = labelProgRec(prog2, vars, in_atomicp)
						Labeled3(orlbl, callerproc, None, substlist, Some(Por(lprog1, lprog2)))
					}
					else
					{
						val lprog1 = labelProgRec(prog1, vars, in_atomicp)
						val lprog2 = labelProgRec(prog2, vars, in_atomicp)
						Por(lprog1, lprog2)
					}

				case Itlpor(prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Itlpor(lprog1, lprog2)

				// Calls and Bcalls inside an atomic are also labelled when labelCall is set,
				// unlike the other leaf statements.
				case op : Call =>
					if (!in_atomicp || labelOptions.labelAll || labelOptions.labelCall)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(op))
					else
						op

				case op : Bcall =>
					if (!in_atomicp || labelOptions.labelAll || labelOptions.labelCall)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(op))
					else
						op

				case op : Throw0 =>
					if (!in_atomicp || labelOptions.labelAll)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(op))
					else
						op

				// The try label, if drawn, comes before the body's labels, and handler bodies are
				// numbered after the body in handler order.
				case TryCatch(prog, hs) =>
					def lhandlers(hs: List[ExceptionHandler]) : List[ExceptionHandler] = {
						for (a <- hs) yield a match {
							case OpHandler(name, prog) =>
								var lprog = labelProgRec(prog, vars, in_atomicp)
								OpHandler(name, lprog)
							case DefaultHandler(prog) =>
								var lprog = labelProgRec(prog, vars, in_atomicp)
								DefaultHandler(lprog)
						}
					}

					if (!in_atomicp || labelOptions.labelAll) {
						val trylbl = nextLabel()
						val lprog = labelProgRec(prog, vars, in_atomicp)
						val lh = lhandlers(hs)
						Labeled3(trylbl, callerproc, None, substlist, Some(TryCatch(lprog, lh)))
					} else {
						val lprog = labelProgRec(prog, vars, in_atomicp)
						val lh = lhandlers(hs)
						TryCatch(lprog, lh)
					}

				// The guard selects the labelled form; when it fails, the next case returns the
				// node unchanged.
				case Pblocked | _ : Exprprog | _ : Await if (!in_atomicp || labelOptions.labelAll) =>
					Labeled3(nextLabel(), callerproc, None, substlist, Some(p))
				case Pblocked | _ : Exprprog | _ : Await =>
					p.asInstanceOf[Prog]

				// Forall, Pstar, When and the parallel forms are never labelled themselves;
				// labelling only reaches their subprograms.
				case Forall(xvl, bxp, prog, optrgfair) =>
					Forall(xvl, bxp, labelProgRec(prog, vars, in_atomicp), optrgfair)

				case Pstar(prog) =>
					Pstar(labelProgRec(prog, vars, in_atomicp))

				case When(prog) =>
					When(labelProgRec(prog, vars, in_atomicp))

				case Rpar(prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Rpar(lprog1, lprog2)

				case Apar(prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Apar(lprog1, lprog2)

				case Spar(prog1, prog2) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					Spar(lprog1, lprog2)

				case IntPar(l1, prog1, l2, prog2, bxp, pcxp) =>
					val lprog1 = labelProgRec(prog1, vars, in_atomicp)
					val lprog2 = labelProgRec(prog2, vars, in_atomicp)
					IntPar(l1, lprog1, l2, lprog2, bxp, pcxp)

				// Nodes that already carry a label or annotation, and ReturnProg, are returned as
				// they are and not descended into. Existing labels are therefore kept, and no new
				// labels are added beneath them.
				case cp@Annotated(_,_,_,_) => cp
				case cp@Labeled3(_,_,_,_,_) => cp
				case cp@ReturnProg(_, _) => cp

				// A Precall raises a Typeerror naming the procedure, so the input must not contain
				// one.
				case Precall(procsym, _) => throw Typeerror(Prettyprint.xformat("Unexpected Precall of procedure ~A in labelProg.", procsym))
			}
		}

		// Resets the counter so that this program's labels start at the prefix followed by 01.
		initLabels(prefix)
		labelProgRec(theProg, accessibleVars, false)
	}

	/**
	 * Same labelling for a PExpr argument. This overload also handles If0 with an optional else
	 * branch and MatchProg cases. Scala selects it when the argument's static type is not Prog.
	 */
	def labelProg(theProg : PExpr, prefix : String, callerproc : Proc, accessibleVars : List[Xov], labelOptions : LabelOptions) : PExpr =
	{
		def labelExprRec(p : PExpr, vars : List[Xov], in_atomicp : Boolean) : PExpr =
			(p : @unchecked) match {
				case p : Prog => labelProcRec (p, vars, in_atomicp)
				case e : Expr => ???
				case PAp(pfct, ptermlist) => ???
			}

		def labelProcRec(p : Prog, vars : List[Xov], in_atomicp : Boolean) : Prog =
		{
			val substlist = Substlist(vars, vars)

			p match
			{
				case at@Atomic(mt, bxp, prog) =>
					if (!labelOptions.inAtomics)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(at))
					else
					{
						val atomiclbl = nextLabel()
						val lprog = labelExprRec(prog, vars, true)
						Labeled3(atomiclbl, callerproc, None, substlist, Some(Atomic(mt, bxp, lprog)))
					}

				case Skip => Skip
				case Abort => Abort
				case pa : Parasg1 =>
					if (in_atomicp && !labelOptions.labelAll)
						pa
					else
						Labeled3(nextLabel(), callerproc, None, substlist, Some(pa))

				case Comp(prog1, prog2) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					Comp(lprog1, lprog2)

				// The optional else branch is walked only when present. Numbering goes if label,
				// then the then-branch, then the else-branch.
				case If0(bxp, prog1, optprog2) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val iflbl = nextLabel()
						val lprog1 = labelExprRec(prog1, vars, in_atomicp)
						val loptprog2 = optprog2 map (a => labelExprRec(a, vars, in_atomicp))
						Labeled3(iflbl, callerproc, None, substlist, Some(If0(bxp, lprog1, loptprog2)))
					}
					else
					{
						val lprog1 = labelExprRec(prog1, vars, in_atomicp)
						val loptprog2 = optprog2 map (a => labelExprRec(a, vars, in_atomicp))
						If0(bxp, lprog1, loptprog2)
					}

				case Itlif0(bxp, prog1, optprog2) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val loptprog2 = optprog2 map (a => labelExprRec(a, vars, in_atomicp))
					Itlif0(bxp, lprog1, loptprog2)

				case While(bxp, prog) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val whilelbl = nextLabel()
						val invlbl = nextLabel()
						val lprog  = Labeled3(invlbl, callerproc, None, substlist, Some(labelExprRec(prog, vars, in_atomicp)))
						Labeled3(whilelbl, callerproc, None, substlist, Some(While(bxp, lprog)))
					}
					else
					{
						val invlbl = nextLabel()
						While(bxp, Labeled3(invlbl, callerproc, None, substlist, Some(labelExprRec(prog, vars, in_atomicp))))
					}

				case Itlwhile(bxp, prog) =>
					if (!in_atomicp || labelOptions.labelAll || labelOptions.labelInv)
					{
						val invlbl = nextLabel()
						val lprog  = Labeled3(invlbl, callerproc, None, substlist, Some(labelExprRec(prog, vars, in_atomicp)))
						Itlwhile(bxp, lprog)
					}
					else
					{
						val lprog  = labelExprRec(prog, vars, in_atomicp)
						Itlwhile(bxp, lprog)
					}

				case Loop(prog, cxp) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val looplbl = nextLabel()
						val lprog = labelExprRec(prog, vars, in_atomicp)
						Labeled3(looplbl, callerproc, None, substlist, Some(Loop(lprog, cxp)))
					}
					else
					{
						val lprog  = labelExprRec(prog, vars, in_atomicp)
						Loop(lprog, cxp)
					}

				case Let(vdl, prog) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val letlbl = nextLabel()
						val lprog = labelExprRec(prog, Primitive.detunion_eq(vars, for (x <- vdl) yield x.vari), in_atomicp)
						Labeled3(letlbl, callerproc, None, substlist, Some(Let(vdl, lprog)))
					}
					else
					{
						val lprog  = labelExprRec(prog, Primitive.detunion_eq(vars, for (x <- vdl) yield x.vari), in_atomicp)
						Let(vdl, lprog)
					}

				case Itllet(vdl, prog) =>
					val lprog  = labelExprRec(prog, Primitive.detunion_eq(vars, for (x <- vdl) yield x.vari), in_atomicp)
					Itllet(vdl, lprog)

				case Choose(vl, bxp, prog1, prog2) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val chooselbl = nextLabel()
						val lprog1 = labelExprRec(prog1, Primitive.detunion_eq(vars, vl), in_atomicp)
						val lprog2 = labelExprRec(prog2, vars, in_atomicp)
						Labeled3(chooselbl, callerproc, None, substlist, Some(Choose(vl, bxp, lprog1, lprog2)))
					}
					else
					{
						val lprog1 = labelExprRec(prog1, Primitive.detunion_eq(vars, vl), in_atomicp)
						val lprog2 = labelExprRec(prog2, vars, in_atomicp)
						Choose(vl, bxp, lprog1, lprog2)
					}

				case Itlchoose(vl, bxp, prog1, prog2) =>
					val lprog1 = labelExprRec(prog1, Primitive.detunion_eq(vars, vl), in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					Itlchoose(vl, bxp, lprog1, lprog2)

				case Por(prog1, prog2) =>
					if (!in_atomicp || labelOptions.labelAll)
					{
						val orlbl = nextLabel()
						val lprog1 = labelExprRec(prog1, vars, in_atomicp)
						val lprog2 = labelExprRec(prog2, vars, in_atomicp)
						Labeled3(orlbl, callerproc, None, substlist, Some(Por(lprog1, lprog2)))
					}
					else
					{
						val lprog1 = labelExprRec(prog1, vars, in_atomicp)
						val lprog2 = labelExprRec(prog2, vars, in_atomicp)
						Por(lprog1, lprog2)
					}

				case Itlpor(prog1, prog2) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					Itlpor(lprog1, lprog2)

				case op : Call =>
					if (!in_atomicp || labelOptions.labelAll || labelOptions.labelCall)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(op))
					else
						op

				case op : Bcall =>
					if (!in_atomicp || labelOptions.labelAll || labelOptions.labelCall)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(op))
					else
						op

				case op : Throw0 =>
					if (!in_atomicp || labelOptions.labelAll)
						Labeled3(nextLabel(), callerproc, None, substlist, Some(op))
					else
						op

				case TryCatch(prog, hs) =>
					def lhandlers(hs: List[ExceptionHandler]) : List[ExceptionHandler] = {
						for (a <- hs) yield a match {
							case OpHandler(name, prog) =>
								var lprog = labelExprRec(prog, vars, in_atomicp)
								OpHandler(name, lprog)
							case DefaultHandler(prog) =>
								var lprog = labelExprRec(prog, vars, in_atomicp)
								DefaultHandler(lprog)
						}
					}

					if (!in_atomicp || labelOptions.labelAll) {
						val trylbl = nextLabel()
						val lprog = labelExprRec(prog, vars, in_atomicp)
						val lh = lhandlers(hs)
						Labeled3(trylbl, callerproc, None, substlist, Some(TryCatch(lprog, lh)))
					} else {
						val lprog = labelExprRec(prog, vars, in_atomicp)
						val lh = lhandlers(hs)
						TryCatch(lprog, lh)
					}

				// Each case body is walked with vars extended by the variables its pattern binds,
				// taken from vrs_matchcasepat. The match label, if drawn, precedes all case
				// labels.
				case MatchProg(e, mcs) =>
					def lmatchCases(mcs : List[MatchCase]) : List[MatchCase] = {
						for (a<- mcs) yield {
							var lprog3 = labelExprRec(a.prog, Primitive.detunion_eq(vars, a.vrs_matchcasepat(Nil)), in_atomicp)
							MatchCase(a.matchPat, lprog3)
						}
					}
					if (!in_atomicp || labelOptions.labelAll) {
						val matchlbl = nextLabel()
						val lmc = lmatchCases(mcs)
						Labeled3(matchlbl, callerproc, None, substlist, Some(MatchProg(e, lmc)))
					} else {
						val lmc = lmatchCases(mcs)
						MatchProg(e, lmc)
					}

				case Pblocked | _ : Exprprog | _ : Await if (!in_atomicp || labelOptions.labelAll) =>
					Labeled3(nextLabel(), callerproc, None, substlist, Some(p))
				case Pblocked | _ : Exprprog | _ : Await =>
					p

				case Forall(xvl, bxp, prog, optrgfair) =>
					Forall(xvl, bxp, labelExprRec(prog, vars, in_atomicp), optrgfair)

				case Pstar(prog) =>
					Pstar(labelExprRec(prog, vars, in_atomicp))

				case When(prog) =>
					When(labelExprRec(prog, vars, in_atomicp))

				case Rpar(prog1, prog2) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					Rpar(lprog1, lprog2)

				case Apar(prog1, prog2) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					Apar(lprog1, lprog2)

				case Spar(prog1, prog2) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					Spar(lprog1, lprog2)

				case IntPar(l1, prog1, l2, prog2, bxp, pcxp) =>
					val lprog1 = labelExprRec(prog1, vars, in_atomicp)
					val lprog2 = labelExprRec(prog2, vars, in_atomicp)
					IntPar(l1, lprog1, l2, lprog2, bxp, pcxp)

				case cp@Annotated(_,_,_,_) => cp
				case cp@Labeled3(_,_,_,_,_) => cp
				case cp@ReturnProg(_, _) => cp

				// ReturnAsg raises a Typeerror here, so the input must not contain one.
				case ReturnAsg(_, _) =>
					throw Typeerror("Unexpected ReturnAsg in labelProg.")

				case Precall(procsym, _) => throw Typeerror(Prettyprint.xformat("Unexpected Precall of procedure ~A in labelProg.", procsym))
			}
		}

		initLabels(prefix)
		labelExprRec(theProg, accessibleVars, false)
	}

	/**
	 * Gives Some(prefix) when every label in prog reduces to the same text after
	 * trim_final_digits. It gives None when there are no labels or when several prefixes remain.
	 * For example, if lbl01 and lbl07 both trim to lbl, the result is Some(lbl); a further label
	 * trimming to w gives two prefixes and None.
	 */
	def findUniqueLabelPrefix(prog : PExpr) : Option[String] = {
		val labels = progLabels(prog)
		val prefixes = Primitive.adjoinmap(trim_final_digits, labels)
		prefixes match {
			// Only a one-element list of prefixes yields a result.
			case List(prefix) => Some(prefix)
			case _ => None
		}
	}

	/* returns list of labels occurring in a program */
	def progLabels(pe : PExpr) : List[String] = pe match {
		// Labels come only from Prog nodes. Plain expressions contribute none, and a PAp unites
		// the labels of each of its papexprs.
		case prog : Prog => progLabelsProg(prog)
		case expr : Expr => Nil
		case ap : PAp => Primitive.detunionmap(progLabels, ap.papexprs)
	}

	/**
	 * Leaf statements add no labels, and compound nodes unite the labels of their subprograms with
	 * detunion. Atomic bodies are searched too, so labels drawn under inAtomics are found.
	 */
	def progLabelsProg(alpha : Prog) : List[String] = {
		alpha match {
			case Atomic(mt, b, a) => progLabels(a)
			/* Atomic Programs */
			case Skip => Nil
			case Abort => Nil
			case parasg : Parasg1 => Nil
			case Pblocked => Nil
			case cp : Exprprog => Nil
			case Await(p) => Nil
			case Call(_, _) => Nil
			case Bcall(_, _, _) => Nil
			case Throw0(id,e) => Nil

			/* Compound Programs */
			case ai : AnyIf => Primitive.detunion(progLabels(ai.prog1), progLabels(ai.prog2))
			case _ : AnyWhile | _ : AnyLet | _ : Loop | _ : UnaryProg | _ : Forall => progLabels(alpha.prog)
			case choose : AnyChoose => Primitive.detunion(progLabels(choose.prog), progLabels(choose.prog2))
			case _ : BinaryProg | _ : IntPar => Primitive.detunion(progLabels(alpha.prog1), progLabels(alpha.prog2))
			case TryCatch(p, hs) =>
				Primitive.detunion(progLabels(p), Primitive.detunionmap((x : ExceptionHandler) => x match {
					case OpHandler(id, c) => progLabels(c)
					case DefaultHandler(c) => progLabels(c)
				}, hs))
			case MatchProg(v, mcs) => Primitive.detunionmap((mc : MatchCase) => progLabels(mc.prog), mcs)
			// A Labeled3 contributes its own label plus, when it wraps a program, that program's
			// labels. An Annotated contributes a label only when it has one.
			case Labeled3(l, pr, ao, al, optp) => if (optp.isEmpty) List(l) else Primitive.adjoin(l, progLabels(optp.get))
			case Annotated(lo, ao, al, optp) => lo match {
				case Some(l) => if (optp.isEmpty) List(l) else Primitive.adjoin(l, progLabels(optp.get))
				case None => if (optp.isEmpty) Nil else progLabels(optp.get)
			}
			// ReturnProg contributes its optional retLabel, giving zero or one name.
			case ReturnProg(retLabel, _) => retLabel.toList
			case Precall(procsym, _) => throw Typeerror(Prettyprint.xformat("Unexpected Precall of procedure ~A in progLabels.", procsym))
			case ReturnAsg(xvlop, a) => progLabels(a)
		}
	}

	/**
	 * Renames the top node itself only when it is a Labeled3 or Annotated. Every subprogram goes
	 * through rpl, whose argument is typed PExpr, so deeper nodes are handled by the PExpr
	 * overload.
	 */
	def replaceLabelPrefixes(alpha : Prog, newPrefix : String) : Prog =
	{
		def rpl(x : PExpr) : PExpr = replaceLabelPrefixes(x, newPrefix)
		alpha match {
			/* Atomic Programs */
			case Skip => Skip
			case Abort => Abort
			// Leaf statements are returned unchanged, and so is ReturnProg, label included.
			case _ : Parasg1 => alpha
			case Pblocked => Pblocked
			case Exprprog(c) => alpha
			case Await(p) => alpha
			case Call(_, _) => alpha
			case Bcall(_, _, _) => alpha
			case Throw0(id,e) => alpha
			case ReturnProg(p, call_label) => alpha
			/* Compound Programs */
			case Comp(a,b) => Comp(rpl(a), rpl(b))
			case If0(b, a1, opta2) => If0(b, rpl(a1), opta2 map rpl)
			case Itlif0(b, a1, opta2) => Itlif0(b, rpl(a1), opta2 map rpl)
			case While(b, a) => While(b, rpl(a))
			case Itlwhile(b, a) => Itlwhile(b, rpl(a))
			case Loop(a, c) => Loop(rpl(a), c)
			case Let(v, a) => Let(v, rpl(a))
			case Itllet(v, a) => Itllet(v, rpl(a))
			case Choose(vs, b, a, a2) => Choose(vs, b, rpl(a), rpl(a2))
			case Itlchoose(vs, b, a, a2) => Itlchoose(vs, b, rpl(a), rpl(a2))
			case Por(a1, a2) => Por(rpl(a1), rpl(a2))
			case Itlpor(a1, a2) => Itlpor(rpl(a1), rpl(a2))
			case TryCatch(p, hs) =>
				val up_hs = for (h <- hs) yield h match {
					case OpHandler(name, p) => OpHandler(name, rpl(p))
					case DefaultHandler(p) => DefaultHandler(rpl(p))
				}
				TryCatch(rpl(p), up_hs)
			case MatchProg(e, mcs) =>
				val up_mcs = (for (mc <- mcs) yield MatchCase(mc.matchPat, rpl(mc.prog)))
				MatchProg(e, up_mcs)
			case Forall(xvl, b, a, optag2) => Forall(xvl, b, rpl(a), optag2)
			case Pstar(a) => Pstar(rpl(a))
			case When(a) => When(rpl(a))
			case Rpar(a1, a2) => Rpar(rpl(a1), rpl(a2))
			case Apar(a1, a2) => Apar(rpl(a1), rpl(a2))
			case Spar(a1, a2) => Spar(rpl(a1), rpl(a2))
			case Atomic(mt, b, a) => Atomic(mt, b, rpl(a))
			case IntPar(l1, a1, l2, a2, bxp, pcxp) => IntPar(l1, rpl(a1), l2, rpl(a2), bxp, pcxp)
			case Labeled3(l, pr, ao, al, optp) =>
				/* keep the number of the label, replace its prefix */
				val (base, nstr) = split_at_final_digits(l)
				// split_at_final_digits yields the leading text and the trailing digits, and only
				// the digits nstr are kept. If lbl07 splits into lbl and 07, renaming with prefix
				// w gives w07. The wrapped program, if any, is renamed through rpl.
				val new_nlabel = newPrefix + nstr
				Labeled3(new_nlabel, pr, ao, al, optp map rpl)
			case Annotated(lo, ao, al, optp) => lo match {
				case Some(l) =>
					/* keep the number of the label, replace its prefix */
					val (base, nstr) = split_at_final_digits(l)
					val new_nlabel = newPrefix + nstr
					Annotated(Some(new_nlabel), ao, al, optp map rpl)

				// An annotation without a label keeps None; only its wrapped program is renamed.
				case None => Annotated(None, ao, al, optp map rpl)
			}
			case Precall(procsym, _) => throw Typeerror(Prettyprint.xformat("Unexpected Precall of procedure ~A in replaceLabelPrefixes.", procsym))
			case ReturnAsg(xvlop, a) => ReturnAsg(xvlop, rpl(a))
		}
	}

	/**
	 * Expressions pass through unchanged, and a PAp is rebuilt with its function and each argument
	 * renamed.
	 */
	def replaceLabelPrefixes(pe : PExpr, newPrefix : String) : PExpr = {
		def rpl(x : PExpr) : PExpr = x match {
			case prog : Prog => rplprog(prog)
			case expr : Expr => expr
			case PAp(pfct, ptermlist) =>
				PAp(rpl(pfct), for (t <- ptermlist) yield rpl(t))
		}

		// Labeled3 and Annotated are tried first. The _noeqcheck builders rebuild the If, While,
		// Let and Choose kinds as nodes of the same concrete kind with renamed children. Scala
		// tries cases in order, so the explicit cases above UnaryProg and BinaryProg take
		// precedence for any node that also matches those.
		def rplprog(alpha : Prog) : Prog = alpha match {
			case Labeled3(l, pr, ao, al, optp) =>
				/* keep the number of the label, replace its prefix */
				val (base, nstr) = split_at_final_digits(l)
				val new_nlabel = newPrefix + nstr
				Labeled3(new_nlabel, pr, ao, al, optp map rpl)
			case Annotated(lo, ao, al, optp) => lo match {
				case Some(l) =>
					/* keep the number of the label, replace its prefix */
					val (base, nstr) = split_at_final_digits(l)
					val new_nlabel = newPrefix + nstr
					Annotated(Some(new_nlabel), ao, al, optp map rpl)

				case None => Annotated(None, ao, al, optp map rpl)
			}
			/* Atomic Programs */
			case Skip | Abort | _ : Parasg1 | Pblocked | _ : Exprprog | _ : Await | _ : Call | _ : Bcall | _ : Throw0 | _ : ReturnProg => alpha
			/* Compound Programs */
			case Atomic(mt, b, a) => Atomic(mt, b, rpl(a))
			// Keeps the condition and rebuilds the node with renamed branches; a missing else
			// stays None.
			case ai : AnyIf => ai.AnyIf_noeqcheck(ai.bxp, rpl(ai.prog1), ai.optprog2 map rpl)
			case aw : AnyWhile => aw.AnyWhile_noeqcheck(aw.bxp, rpl(aw.prog))
			case Loop(a, c) => Loop(rpl(a), c)
			case al : AnyLet => al.AnyLet_noeqcheck(al.vdl, rpl(al.prog))
			case ac : AnyChoose => ac.AnyChoose_noeqcheck(ac.choosevl, ac.simplebxp, rpl(ac.prog), rpl(ac.prog2))
			case TryCatch(p, hs) =>
				val up_hs = for (h <- hs) yield h match {
					case OpHandler(name, p) => OpHandler(name, rpl(p))
					case DefaultHandler(p) => DefaultHandler(rpl(p))
				}
				TryCatch(rpl(p), up_hs)
			case MatchProg(e, mcs) =>
				val up_mcs = (for (mc <- mcs) yield MatchCase(mc.matchPat, rpl(mc.prog)))
				MatchProg(e, up_mcs)
			case Forall(xvl, b, a, optag2) => Forall(xvl, b, rpl(a), optag2)
			case up : UnaryProg => up.UnaryProg_noeqcheck(rpl(up.prog))
			case bp : BinaryProg => bp.BinaryProg_noeqcheck(rpl(bp.prog1), rpl(bp.prog2))
			case IntPar(l1, a1, l2, a2, bxp, pcxp) => IntPar(l1, rpl(a1), l2, rpl(a2), bxp, pcxp)
			case Precall(procsym, _) => throw Typeerror(Prettyprint.xformat("Unexpected Precall of procedure ~A in replaceLabelPrefixes.", procsym))
			case ReturnAsg(xvlop, a) => ReturnAsg(xvlop, rpl(a))
		}

		// Starts the renaming at the root, dispatching on whether it is a program, an expression
		// or a PAp.
		rpl(pe)
	}

}
