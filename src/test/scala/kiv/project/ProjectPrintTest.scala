/*
 * Runs the print, LaTeX and HTML export jobs on small projects and reads back what they write
 * under the project's doc directory or a unit's proofs directory, checking exact fragments of the
 * text. Most tests use the nat and double project of SpecProject.create, some with its module m
 * added; the program tests open a unit prog with theorems whose formulas contain programs, then
 * begin proofs and print proof protocols in several modes. Expected strings are Scala literals, so
 * each doubled backslash in them stands for a single backslash in the file. The local helper has
 * joins two literal fragments with a regex gap, letting the program's own rendering vary between
 * fixed surrounding text.
 */
package kiv.project

import java.nio.file.Files

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// LaTeX, print and HTML output of a project (Project > Print, Specification > Print, Export to
// HTML): the documents written into the project's doc directory.
class ProjectPrintTest {

  @Test
  def printSpecificationWritesTheChosenSpecificationWithNumberedAxioms(): Unit = {
    val p = SpecProject.create("printspec")
    // The dialog answer picks nat, whose document is named nat-spec.tex.
    send(PrintSpecificationCommand(), "Print Specification" -> Pick("nat")).assertOk()
    val tex = readFile(s"?/$p/doc/nat-spec.tex")
    assertTrue(tex.contains("{\\bf sorts} nat;"), tex)
    // The axiom sits in an fma environment labelled nat 1, with ev0's text on the line after the
    // label.
    assertTrue(tex.contains("\\begin{fma}\\label{nat 1}\nev0 : even(zero);\n"), tex)
    // The axiom also appears as a LaTeX comment line starting with %.
    assertTrue(tex.contains("%ev0 : even(zero);"), tex)
    // No line may consist of a lone semicolon once trimmed.
    assertFalse(tex.linesIterator.exists(_.trim == ";"), tex)
  }

  @Test
  def printSpecificationsWritesAllAndTheirFrame(): Unit = {
    val p = SpecProject.create("printall")
    send(PrintSpecificationsCommand()).assertOk()
    val all = readFile(s"?/$p/doc/All-specifications.tex")
    // The frame inputs each specification's document, here double-spec before nat-spec, each on
    // its own line.
    assertTrue(all.contains("\\input{double-spec}\n\\input{nat-spec}\n"), all)
    // double, which enriches nat, is printed with its enrich clause in bold.
    assertTrue(readFile(s"?/$p/doc/double-spec.tex").contains("{\\bf enrich} nat {\\bf with}"))
  }

  @Test
  def printModuleWritesTheChosenModule(): Unit = {
    val p = SpecProject.create("printmod")
    SpecProject.addModule()
    send(PrintModuleCommand(), "Print Module" -> Pick("m")).assertOk()
    val tex = readFile(s"?/$p/doc/m-module.tex")
    // The module's export and import clauses name double and nat.
    assertTrue(tex.contains("{\\bf export} double") && tex.contains("{\\bf import} nat"), tex)
  }

  @Test
  def printModulesWritesAllModulesAndTheirFrame(): Unit = {
    val p = SpecProject.create("printmods")
    SpecProject.addModule()
    send(PrintModulesCommand()).assertOk()
    // The frame file inputs the module's document, which must also exist.
    assertTrue(readFile(s"?/$p/doc/All-modules.tex").contains("\\input{m-module}"))
    assertTrue(Files.exists(path(s"?/$p/doc/m-module.tex")))
  }

  @Test
  def printShortLemmaInfosWritesTheStatisticOfAllUnits(): Unit = {
    val p = SpecProject.create("printinfos")
    send(PrintShortLemmainfosCommand()).assertOk()
    val tex = readFile(s"?/$p/doc/Global-statistic.tex")
    // All 3 axioms of the project are counted here: nat's 2, checked below, plus double's 1.
    assertTrue(tex.contains("{\\bf All theorems}\n0 theorems (0 proved, 0 partially proved, 0 unproved), 3 axioms;"), tex)
    assertTrue(tex.contains("{\\bf Specification nat}\n0 theorems (0 proved, 0 partially proved, 0 unproved), 2 axioms;"), tex)
  }

  @Test
  def printShortLemmaInfosLeavesOutAnOnlyCreatedSpecification(): Unit = {
    val p = SpecProject.create("printcreated")
    // aaa is created but never installed.
    send(CreateSpecificationCommand(), "Specification" -> Text("aaa"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(PrintShortLemmainfosCommand()).assertOk()
    val tex = readFile(s"?/$p/doc/Global-statistic.tex")
    // The created specification has no entry, while installed nat still has one.
    assertFalse(tex.contains("Specification aaa"), tex)
    assertTrue(tex.contains("{\\bf Specification nat}\n0 theorems (0 proved, 0 partially proved, 0 unproved), 2 axioms;"), tex)
  }

  @Test
  def printSymbolTableIndexesEverySymbolOfTheInstalledSpecs(): Unit = {
    val p = SpecProject.create("symbols")
    val r = send(PrintSymbolTableCommand()).assertOk()
    // The job reports its result in a display with that title.
    assertTrue(r.display("Print Symbol Table").contains("Successfully saved"))
    val table = readFile(s"?/$p/doc/Symbol-table.tex")
    assertTrue(table.contains("{\\parindent0cm\n\n\\begin{multicols}{3}"), table)
    // A symbol table line: the symbol, its specification, and a page reference to that
    // specification's label.
    assertTrue(table.contains("double, double, \\pageref{double-spec}\\\\"), table)
    val glossary = readFile(s"?/$p/doc/Symbol-glossary.tex")
    // The glossary lists zero as a constant of nat in a description environment.
    assertTrue(glossary.contains("\\begin{description}") && glossary.contains("\\item[zero] nat, \\emph{constant}, nat."), glossary)
  }

  @Test
  def latexPrintCommandsWriteTheSameDocumentsAsThePrintMenu(): Unit = {
    val p = SpecProject.create("latexprint")
    // Each of the four LaTeX jobs runs with no dialog answers.
    for (c <- List(LatexPrintSpecificationsCommand(), LatexPrintModulesCommand(), LatexPrintShortLemmaInfosCommand(), LatexPrintSymbolTableCommand()))
      send(c).assertOk()
    // Five files result because the symbol-table job writes both the table and the glossary.
    for (f <- List("All-specifications", "All-modules", "Global-statistic", "Symbol-table", "Symbol-glossary"))
      assertTrue(Files.exists(path(s"?/$p/doc/$f.tex")), f)
  }

  @Test
  def exportToHtmlWritesEachSpecificationLinkedToTheOnesItUses(): Unit = {
    val p = SpecProject.create("html")
    send(ExportProjectHTMLCommand(includeTheoremBases = true, includeSymbols = true, includeStatistics = true, includeProofs = true)).assertOk()
    val xml = readFile(s"?/$p/doc/html/double.xml")
    assertTrue(xml.contains("<SPEC name=\"double\">"), xml)
    // The enrich clause links the used specification to its own page, nat.xml.
    assertTrue(xml.contains("enrich <a href=\"nat.xml\">nat</a> with"), xml)
    val doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path(s"?/$p/doc/html/double.xml").toFile)
    // The first LEMMAINFO element of double's page, read through a DOM parser, has state axiom.
    assertEquals("axiom", doc.getElementsByTagName("LEMMAINFO").item(0).getAttributes.getNamedItem("state").getNodeValue)
    assertTrue(readFile(s"?/$p/doc/html/nat.xml").contains("ev0 : even(zero);"))
    // includeSymbols is set, so the symbol table is written next to the HTML pages.
    assertTrue(Files.exists(path(s"?/$p/doc/Symbol-table.tex")))
  }

  @Test
  def latexTheoremsAndProofProtocolSetProgramFormulasInTheirModalBrackets(): Unit = {
    // progSpec comes from InductionJobsTest; the theorems use diamond and box programs, including
    // choice and parallel composition.
    val p = openUnitWithTheorems("latexprog", "prog", kiv.rule.InductionJobsTest.progSpec,
      """lemmas
        |  add0 : ⊦ ⟨add#(m, zero; k)⟩ (k = m);
        |  whl : ⊦ [while pos(m) do m := pred(m)] ¬ pos(m);
        |  impadd : ⊦ pos(n) → ⟨add#(m, n; k)⟩ pos(k);
        |  lng : ⊦ ⟨if pos(m) then { add#(m, pred(n); k); k := succ(k) } else { add#(n, pred(m); k); k := plus(k, m) }⟩
        |          (plus(k, m) = plus(m, k) ∧ plus(n, k) = plus(k, n) ∨ pos(k));
        |  vsh : ⊦ [if pos(m) then { add#(m, pred(n); k); k := succ(k) } else { add#(n, pred(m); k); k := plus(k, m) }] pos(k);
        |  chc2 : ⊦ [{ { m := succ(m); k := zero } or { n := succ(n) } }] pos(m);
        |  lpar : ⊦ ⟨{ { m := succ(m); n := pred(n); k := plus(m, n); k := succ(k) } || { n := succ(n); k := plus(k, n); m := plus(m, k); n := pred(n) } }⟩ pos(m);
        |""".stripMargin)
    // the formula around its program, whatever the program prints as (on one line unless gap says otherwise)
    def has(tex: String, before: String, after: String, gap: String = "[^\n]*"): Unit =
      // Pattern.quote makes both fragments literal; with the default gap the match stays on one
      // line, e.g. "\Fol \Do " then anything up to "\Dc k = m" and its newline.
      assertTrue((java.util.regex.Pattern.quote(before) + gap + java.util.regex.Pattern.quote(after)).r.findFirstIn(tex).isDefined, tex)
    // Each print mode writes its own file, Base-long or Base-very-short, and both must pass the
    // same checks.
    for ((mode, file) <- List("long" -> "Base-long", "very short" -> "Base-very-short")) {
      click(jkiv.KIVmenus.SpecMenu, "Latex > Theorems", "Print Lemmas" -> Pick(mode)).assertOk()
      val tex = readFile(s"?/$p/specs/prog/proofs/$file.tex")
      // add0's diamond program lies between \Do and \Dc, followed by its postcondition.
      has(tex, "\\Fol \\Do ", "\\Dc k = m\n")
      // whl's box program lies between \Bo and \Bc, and the negated postcondition is set in
      // parentheses.
      has(tex, "\\Fol \\Bo ", "\\Bc (\\Not pos(m))\n")
      has(tex, "\\Fol pos(n) \\Imp \\Do ", "\\Dc pos(k)\n")
      // a compound operand of a short choice keeps its braces; a long || is set as pp lines, not a tabbing
      has(tex, "\\Fol \\Bo \\{ \\{ m := succ(m); k := zero \\} {\\bf OR} n := succ(n) \\}", "\\Bc pos(m)\n", "")
      // The lazy dot-all gap lets the match run across lines from the first branch of the parallel
      // to the second.
      has(tex, "\\Fol \\Do \\tab{$\\mid\\mid_i$ }\\{ m := succ(m);", "\\tabudo$\\mid\\mid_i$ \\{ n := succ(n);", "(?s:.*?)")
      // Neither theorem file may contain the tabbing command \+ at all.
      assertFalse(tex.contains("\\+"), tex)
    }
    // a proof step on the long program: its goal in the protocol's sequents, full and abbreviated
    send(BeginProofCommand("lng")).assertOk()
    send(ApplyRuleCommand("if right")).assertOk()
    // lng's postcondition as LaTeX, with \And and \Or for the connectives.
    val post = "plus(k, m) = plus(m, k) \\And plus(n, k) = plus(k, n) \\Or pos(k)"
    send(LatexProofProtocolCommand(), "Print proof protocol for which proofs" -> Pick("### Current proof ###"),
         "Proof Protocol" -> Pick("short")).assertOk()
    // The short protocol sets the program in a tabbing opened with \Do\= \+ and closed with \Dc\-,
    // the postcondition following in parentheses.
    has(readFile(s"?/$p/specs/prog/proofs/short-lng-proof.tex"), "\\begin{tabbing}\n\\Do\\= \\+",
        s"\\Dc\\- \n\\end{tabbing}\n($post)", "(?s:.*?)")
    send(LatexProofProtocolCommand(), "Print proof protocol for which proofs" -> Pick("### Current proof ###"),
         "Proof Protocol" -> Pick("tree + abbreviated sequents")).assertOk()
    // The abbreviated sequents of the tree still frame the program with \Do and \Dc before the
    // full postcondition.
    has(readFile(s"?/$p/specs/prog/proofs/lng.tex"), "\\Fol \\Do ", s"\\Dc $post\n", "(?s:.*?)")
    // a long program before a very short formula: in a tabbing with the formula, in the sequent's flushleft
    send(BeginProofCommand("vsh")).assertOk()
    send(ApplyRuleCommand("if right")).assertOk()
    send(LatexProofProtocolCommand(), "Print proof protocol for which proofs" -> Pick("### Current proof ###"),
         "Proof Protocol" -> Pick("short")).assertOk()
    val vsh = readFile(s"?/$p/specs/prog/proofs/short-vsh-proof.tex")
    // The whole sequent sits in a flushleft, the box program in a tabbing ending in \Bc\- with
    // pos(k) on the next line inside the same tabbing.
    has(vsh, "\n\\begin{flushleft}\n\n\n\\Fol\n\n\n\\begin{tabbing}\n\\Bo\\= \\+{\\bf if} pos(m)", "\\Bc\\-\npos(k)\n\\end{tabbing}\n\n\n\\end{flushleft}\n")
    // No command may appear with its backslash doubled in the written file.
    assertFalse(vsh.contains("\\\\begin") || vsh.contains("\\\\Fol"), vsh)
  }

  @Test
  def latexProofProtocolTreesSetALongBlockInAWhileOrIfWithoutTabbingCommands(): Unit = {
    val p = openUnitWithTheorems("latexwhile", "prog", kiv.rule.InductionJobsTest.progSpec,
      """lemmas
        |  lngw : pos(n) ⊦ pos(m) → [while pos(n) do { n := pred(n); m := plus(m, succ(zero)); k := plus(k, plus(m, n)); m := pred(m) }] pos(m);
        |""".stripMargin)
    send(BeginProofCommand("lngw")).assertOk()
    // Unwinding the loop puts the body in front of the while, which gives the long block the
    // protocol must set.
    send(ApplyRuleCommand("while unwind right")).assertOk()
    for (mode <- List("tree + sequents", "tree + abbreviated sequents")) {
      send(LatexProofProtocolCommand(), "Print proof protocol for which proofs" -> Pick("### Current proof ###"),
           "Proof Protocol" -> Pick(mode)).assertOk()
      val tex = readFile(s"?/$p/specs/prog/proofs/lngw.tex")
      // the unwound body in braces, its lines broken by \\ alone, the while in it; tabbing commands only inside a tabbing
      assertTrue(tex.contains("{\\bf then} \\{ n := pred(n); \\\\\nm := plus(m, succ(zero)); \\\\\n"), tex)
      assertTrue(tex.contains("m := pred(m); \\\\\n{\\bf while} pos(n) {\\bf do} \\{ n := pred(n);"), tex)
      // Every tabbing block is cut out, shortest first; no \+ may remain in the text outside them.
      assertFalse("(?s)\\\\begin\\{tabbing\\}.*?\\\\end\\{tabbing\\}".r.replaceAllIn(tex, "").contains("\\+"), tex)
    }
  }

  @Test
  def latexProofProtocolSetsALongParallelOrChoiceInItsSequentsWithoutTabbingCommands(): Unit = {
    val p = openUnitWithTheorems("latexpar", "prog", kiv.rule.InductionJobsTest.progSpec,
      """lemmas
        |  lngpar : pos(n) ⊦ pos(m) → [{ { m := plus(m, succ(zero)); k := plus(k, m) } || { n := plus(n, succ(succ(zero))); k := pred(k) } }] pos(m);
        |  lngor : pos(n) ⊦ pos(m) → ⟨{ { m := plus(m, succ(zero)); n := plus(n, succ(succ(zero))); k := plus(k, m) } or { m := pred(m); n := pred(n); k := plus(n, m) } }⟩ true;
        |""".stripMargin)
    // Each theorem is paired with the LaTeX of its operator, parallel or choice.
    for ((thm, op) <- List("lngpar" -> "$\\mid\\mid_i$", "lngor" -> "{\\bf OR}")) {
      send(BeginProofCommand(thm)).assertOk()
      // A tree mode writes a file named after the theorem, the short mode short-<theorem>-proof.
      for ((mode, file) <- List("tree + sequents" -> thm, "short" -> s"short-$thm-proof")) {
        send(LatexProofProtocolCommand(), "Print proof protocol for which proofs" -> Pick("### Current proof ###"),
             "Proof Protocol" -> Pick(mode)).assertOk()
        val tex = readFile(s"?/$p/specs/prog/proofs/$file.tex")
        // the parts in braces, the operator on a line of its own between them; tabbing commands only inside a tabbing
        assertTrue(tex.contains(s"k := plus(k, m) \\} \\\\\n$op \\\\\n\\{ "), tex)
        assertFalse("(?s)\\\\begin\\{tabbing\\}.*?\\\\end\\{tabbing\\}".r.replaceAllIn(tex, "").contains("\\+"), tex)
      }
    }
  }
}
