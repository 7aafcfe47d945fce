/*
 * Turns expressions, types, symbols and proof trees into LaTeX source. Formula and term rendering
 * runs through latex_term, which recurses with a signed outer priority to decide where parentheses
 * go; symbol names are escaped through rep and its character table. A proof tree is first laid out
 * by PaintTree using the parameters from init_params, which get_init_size may shrink in place.
 * latex_treedata then writes a picture environment: one circle and one label per node, then the
 * edges, each split into at most two segments whose slopes come from legal_list. While the tree is
 * painted, the shared PaintTree._show_local_simprules_ flag is switched on and then put back.
 */
package kiv.latex

import kiv.communication.{LineData, NodeData, TreeData}
import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.gui.{PTParams, PTSupport, PaintTree}
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.{ListFct, Primitive, StringFct, Typeerror}
import scala.annotation.tailrec

object LatexSym {

  /**
   * Both tree overloads go to latex_printtree; the first passes no extra node labels, so every
   * node is labelled by its number only.
   */
  def latex(tree : Tree, ginfos : List[Goalinfo]) : String = latex_printtree(tree, ginfos, List())
  def latex(tree : Tree, ginfos : List[Goalinfo], nodes : List[(Int,String)]) : String = latex_printtree(tree, ginfos, nodes)

  def latex(x : Expr) : String = latex_term(x, 0, false)
  /**
   * Renders an operator or a literal. String literals get TeX double quotes (``x'') and char
   * literals single quotes (`x'); integers are printed as their decimal value.
   */
  def latex(x : NumOp) : String =  x match {
    case x : Op => latex_symbol(x.opsym, 2)
    case Numstring(x, GlobalSig.string_type) => "``"+x+"''"
    case Numstring(x, GlobalSig.char_type) => "`"+x+"'"
    case Numint(x, _) => x.toString
    case _ => ???
  }
  def latex(x : Symbol) : String = latex_symbol(x, 0)
  def latex(x : Symbol, y : Int) : String = latex_symbol(x, y)
  def latex(x : String) : String = latex_symbol(Symbol(x), 0)

  def latex(x : Type) : String = x match {
    case Sorttype(x) => latex_symbol(x.sortsym, 0)
    // A function type is printed as its argument types joined by commas, then an arrow to the
    // result, all in parentheses. For example, argument types a and b with result c give (a, b
    // \Imp c).
    case Funtype(tl, ty) => "(" + Prettyprint.xformat("~{~A~^, ~}", tl map latex _) + " \\Imp " + latex(ty) + ")"
    case _ => throw Typeerror("latex" + x  + "not yet supported")
  }

  def latex(x : kiv.prog.Proc) : String = latex_symbol(x.procsym, 0)

  def latex(x : kiv.module.Exprorproc) : String = x match {
    case kiv.module.Isexpr(e) => latex(e)
    case kiv.module.Isproc(p) => latex(p)
  }

  /**
   * Maps each single character to the LaTeX text that rep puts in its place. Characters that are
   * special in TeX are escaped, and math symbols are wrapped in $...$ so they also work in text
   * mode.
   */
  val _replist_ = List(('%',"\\%"),('#',"\\#"),('_',"\\_"),('$',"\\$"),('&',"\\&"),
    ('{',"\\{"),('}',"\\}"),('\\',"$\\backslash$"),('<',"$<$"),('*',"$*$"),
    ('>',"$>$"),('|',"$|$"),('~',"$\\tildesym$"),('^',"$\\hatsym$"),('○',"$\\circ$"),
    ('□',"$\\Boxe$"),('◇',"$\\Diamond$"),('⊧',"$\\models$"),('⊦',"$\\vdash$"),('⟦',"$\\Lsem$"),
    ('⟧',"$\\Rsem$"),('≤',"$\\le$"),('≥',"$\\ge$"),('⊆',"$\\subseteq$"),('⊇',"$\\supseteq$"),('⊂',"$\\subset$"),
    ('⊃',"$\\supset$"),('←',"$\\leftarrow$"),('→',"$\\to$"),('↑',"$\\uparrow$"),('↓',"$\\downarrow$"),
    ('↔',"$\\leftrightarrow$"),('∋',"$\\ni$"),('∀',"$\\forall$"),('∃',"$\\exists$"),('¬',"$\\neg$"),
    ('∪',"$\\cup$"),('∩',"$\\cap$"),('∧',"$\\wedge$"),('∨',"$\\vee$"),('⊤',"$\\top$"),
    ('⊥',"$\\bot$"),('⇐',"$\\Leftarrow$"),('⇒',"$\\Rightarrow$"),('∫',"$\\int$"),('∞',"$\\infty$"),
    ('∈',"$\\in$"),('⌈',"$\\lceil$"),('⌉',"$\\rceil$"),('Δ',"$\\Delta$"),('≡',"$\\equiv$"),
    ('Φ',"$\\Phi$"),('Γ',"$\\Gamma$"),('⌊',"$\\lfloor$"),('⌋',"$\\rfloor$"),('≪',"$\\ll$"),
    ('≫',"$\\gg$"),('Λ',"$\\Lambda$"),('⊓',"$\\sqcap$"),('⊔',"$\\sqcup$"),('Ω',"$\\Omega$"),
    ('Π',"$\\Pi$"),('∥',"$\\parallel$"),('△',"$\\Delta$"),('Σ',"$\\Sigma$"),('×',"$\\times$"),
    ('⦉',"$\\langle\\!\\mid$"),('⊑',"$\\sqsubseteq$"),('⊒',"$\\sqsupseteq$"),('Ξ',"$\\Xi$"),('Ψ',"$\\Psi$"),
    ('⇔',"$\\Leftrightarrow$"),('〈',"$\\langle$"),('≠',"$\\neq$"),('〉',"$\\rangle$"),('⊏',"$\\sqsubset$"),
    ('⊐',"$\\sqsupset$"),('∅',"$\\emptyset$"),('α',"$\\alpha$"),('β',"$\\beta$"),('χ',"$\\chi$"),
    ('δ',"$\\delta$"),('ε',"$\\varepsilon$"),('φ',"$\\varphi$"),('γ',"$\\gamma$"),('η',"$\\eta$"),
    ('ι',"$\\iota$"),('●',"$\\bullet$"),('κ',"$\\kappa$"),('λ',"$\\lambda$"),('μ',"$\\mu$"),
    ('ν',"$\\nu$"),('ω',"$\\omega$"),('π',"$\\pi$"),('θ',"$\\theta$"),('ρ',"$\\rho$"),
    ('σ',"$\\sigma$"),('τ',"$\\tau$"),('⦊',"$\\rangle\\!\\mid$"),('⌜',"$\\ulcorner$"),
    ('⌝',"$\\urcorner$"),('ξ',"$\\xi$"),('ψ',"$\\psi$"),('ζ',"$\\zeta$"),('⊕',"$\\oplus$"),
    ('⊖',"$\\ominus$"),('⊗',"$\\otimes$"),('⊘',"$\\odiv$"),('⊙',"$\\odot$"))
  val _symreplist_ = List[Tuple2[String,String]]()
  val _termreplist_ = List[Tuple2[String,String]]()
  /**
   * Builds the result in reverse as a list of pieces, then reverses and joins it. offset marks the
   * start of the current run of unmapped characters. For example, "a_b" matches '_' at i = 1, so
   * it pushes "a" and then "\_"; offset becomes 2, and the tail "b" is added after the loop,
   * giving a\_b.
   */
  def rep(str: String) : String = {
    var res : List[String] = List()
    var offset = 0
    val len = str.length

    for (i <- 0 until len)
    {
      val stribag = Primitive.assocsndbag(str(i), _replist_)
      if(stribag.isDefined)
      {
        // The unmapped run before the match is pushed only if it is not empty, so two mapped
        // characters in a row add no empty pieces.
        if (offset < i) res = stribag.get :: str.substring(offset, i) :: res
        else res = stribag.get :: res
        offset = i + 1;
      }
    }

    if (offset < len) res = str.substring(offset) :: res
    StringFct.concat(res.reverse);
  }

  /**
   * A match in _symreplist_ comes first. Otherwise param selects the style: 1 renders the symbol
   * as a variable, 2 as a function or operator, and any other value just escapes the name.
   */
  def latex_symbol(sym : Symbol, param : Int) : String =
  {
    val str = sym.name
    orl(ListFct.assocsnd(str, _symreplist_),
      param match{
        case 1 => latex_var(sym);
        case 2 => latex_fct(sym);
        case _ => rep(str);
      });
  }

  def latex_fct(sym : Symbol) : String =
  {
    val str = sym.name
    // Trailing apostrophes are cut off, the rest of the name is escaped, and the apostrophes are
    // added back unescaped. For example, f'' gives f followed by ''.
    val str_no_quotes = StringFct.string_right_trim("'", str)
    val str_quotes_rest = str.substring(str_no_quotes.length)
    val both = (str_no_quotes, "")
    if (both._2.isEmpty)
      rep(both._1)+str_quotes_rest
    else if (both._1.isEmpty)
      "\\_"+rep(both._2)+str_quotes_rest
    else
      "$\\mbox{"+rep(both._1)+"}_{"+both._2+"}"+str_quotes_rest+"$"
  }

  /**
   * If the escaped name has a non-empty part before and after the text cut off by
   * trim_final_digits, it becomes \Var{left}{right}. If either part is empty, the escaped name is
   * returned unchanged.
   */
  def latex_var(sym : Symbol) : String =
  {
    val str = rep(sym.name)
    val left_string = StringFct.trim_final_digits(str)
    val right_string = str.substring(left_string.length)
    if (right_string == "" || left_string == "") str else "\\Var{"+left_string+"}{"+right_string+"}";
  }

  /**
   * Does the same split as latex_var but returns the two parts as a pair. The name is left
   * unsplit, as (name, ""), when either part is empty or the left part has no lowercase letter.
   */
  def latex_var1(sym : Symbol) : (String, String) =
  {
    val str = rep(sym.name)
    val left_string = StringFct.trim_final_digits(str)
    val right_string = str.substring(left_string.length)
    if (right_string == "" || left_string == "" || !one_a_z(left_string)) (str, "") else (left_string, right_string);
  }

  /**
   * The first character of the name is the closing bracket that picks the bracket pair. The rest
   * of the name becomes a subscript on the closing bracket, except a single quote, which stays as
   * a prime. An unknown first character returns None, so the caller falls back to ordinary
   * printing. The name must not be empty, and at least one subterm is expected.
   */
  def latex_outfixes(sym : Symbol, sub_trms : List[Expr], intprio : Int) : Option[String] =
  {
    val fst_sym = sym.name.substring(0,1)
    val rest_sym = sym.name.substring(1)
    val hasrest = (rest_sym != "")
    val reststring = if(hasrest) (if(rest_sym == "'") "'" else "_{"+rest_sym+"}") else ""
    val (openbrlatex,closebrlatex) =
      fst_sym match {
        case "⟩"  => ("$\\langle$","$\\rangle"+reststring+"$")
        case "⦊"  => ("$\\langle\\!\\mid$","$\\mid\\!\\rangle"+reststring+"$")
        case "⟧"  => ("{\\Lsem}",if(hasrest)"$\\Rsem"+reststring+"$" else "{\\Rsem}")
        case "}"  => ("\\{",if(hasrest)"$\\mbox{\\}}"+reststring+"$" else "\\}")
        case "]"  => ("[",if(hasrest)"$]"+reststring+"$" else "]")
        case "⌉"  => ("$\\lceil$","$\\rceil"+reststring+"$")
        case "⌋"  => ("$\\lfloor$","$\\rfloor"+reststring+"$")
        case "⌝"  => ("$\\ulcorner$","$\\urcorner"+reststring+"$")
        case _    => return None;
      }
    // intprio selects the layout. With one subterm the result is [a]. With 1 it is [a, b]; with -1
    // it is [a]b. Otherwise the first subterm is prefixed, as in a[b, c].
    val subltrms = sub_trms map (trm => latex_term(trm,intprio,false))
    if(sub_trms.length == 1)
      Some(openbrlatex+subltrms(0)+closebrlatex)
    else if(intprio == 1) //innerfix
      Some(openbrlatex+subltrms(0)+", "+subltrms(1)+closebrlatex)
    else if(intprio == -1) //align
      Some(openbrlatex+subltrms(0)+closebrlatex+subltrms(1))
    else
      Some(subltrms(0)+openbrlatex+Prettyprint.xformat("~{~A~^, ~}",subltrms.tail)+closebrlatex)
  }

  def prune_right_a_z (str : String) : String =
  {
    var ix = str.length-1
    while(ix > 0 && (('a' <= str(ix) && str(ix) <= 'z') || ('A' <= str(ix) && str(ix) <= 'Z')))
      ix = ix-1
    str.substring(0,ix)
  }
  def prune_right_special (str : String) : String =
  {
    var ix = str.length-1
    while(ix > 0 && ((str(ix) < 'a' || 'z' < str(ix)) && (str(ix) < 'A' || 'Z' < str(ix)) && (str(ix) < '0' || '9' < str(ix)) ))
    {
      ix = ix-1
    }
    str.substring(0,ix)
  }
  /**
   * one_a_z holds as soon as any character is a lowercase ASCII letter. latex_var1 uses it to keep
   * names such as X1 unsplit.
   */
  def one_a_z (str : String) : Boolean = str.exists (c => 'a' <= c && c <= 'z')
  def only_a_z (str : String) : Boolean = str.forall (c => c < 'a' || 'z' < c)
  def only_special (str : String) : Boolean = str.forall (c => c < 'a' || 'z' < c)
  def char_as_special (str : String) : Boolean = str.length == 2 && str(1) == '_'
  /**
   * A subterm that starts with '(' or '.' needs no space after a prefix operator. Likewise a
   * subterm ending in ')' needs none before a postfix operator.
   */
  def delimiter_start (str : String) : Boolean = str != "" && List('(', '.').contains(str(0))
  def delimiter_end (str : String) : Boolean = str != "" && str(str.length-1) == ')'
  /**
   * These tests classify an operator application by its argument count and operator priority: a
   * prefix has one argument and priority -1, a postfix has one argument and priority 1, and an
   * infix has two arguments and any non-zero priority.
   */
  def prefixp (subtrms : List[Expr], prioint : Int) : Boolean = subtrms.length == 1 && prioint == -1
  def postfixp (subtrms : List[Expr], prioint : Int) : Boolean = subtrms.length == 1 && prioint == 1
  def infixp (subtrms : List[Expr], prioint : Int) : Boolean = subtrms.length == 2 && prioint != 0

  /**
   * outer_prio is the priority of the surrounding construct, and 0 means no binding context. A
   * negative value marks the left operand of an infix operator. pre_post_fix is true when the term
   * is the operand of a prefix or postfix operator, and it forces any compound term to be
   * parenthesised.
   */
  def latex_term(term : Expr, outer_prio : Int, pre_post_fix : Boolean) : String = term match
  {
    case Xov(sym, _, _) => latex_symbol(sym, 1)
    case InstOp(op, tl) => latex(op)
    case Lambda(vl,trm) =>
      val needbs = (pre_post_fix || outer_prio != 0)
      Prettyprint.xformat(if(needbs) "($\\lambda$ ~{~A~^, ~}. ~A)" else "$\\lambda$ ~{~A~^, ~}. ~A",
        vl map (x => latex_symbol(x.xovsym, 1)), latex_term(trm, 0, false))
    case Numexpr(trm) => "(* " + latex_term(trm, 0, false) + ")"
    case Prime(trm) => latex_term(trm, 0, false) + "'"
    case Dprime(trm) => latex_term(trm, 0, false) + "''"
    case Laststep | LastExc(_) => "{\\bf\\ last}"
    case All(vl, trm) => "\\All " + Prettyprint.xformat("~{~A~^, ~}", vl) + ". " + latex_term(trm, 0, false)
    case Ex(vl, trm) => "\\Ex " + Prettyprint.xformat("~{~A~^, ~}", vl) + ". " + latex_term(trm, 0, false)
    // The operand of a negation is rendered with pre_post_fix set, so a conjunction under a
    // negation is printed as \Not (a \And b).
    case Neg(trm) => "\\Not " + latex_term(trm, -1, true)

    case Con(trm1, trm2) =>
      val fprio = 4
      // A parent priority above 4 forces parentheses, and so does being the left operand of a
      // priority-4 infix operator. A disjunction inside a conjunction gets parentheses (outer 4 >
      // 3); a conjunction inside a disjunction does not.
      val needbs = pre_post_fix || (fprio < math.abs(outer_prio) || (-fprio == outer_prio))
      val res = latex_term(trm1, fprio, false) + " \\And " + latex_term(trm2, fprio, false)
      if (needbs) "(" + res + ")" else res

    case Dis(trm1, trm2) =>
      val fprio = 3
      val needbs = pre_post_fix || fprio < math.abs(outer_prio) || -fprio == outer_prio
      val res = latex_term(trm1, fprio, false) + " \\Or " + latex_term(trm2, fprio, false)
      if (needbs) "(" + res + ")" else res

    case Imp(trm1, trm2) =>
      val fprio = 2
      // An implication is also parenthesised under another priority-2 connective and under outer
      // priority 1. For example, an implication nested inside another implication is always
      // printed in parentheses.
      val needbs = pre_post_fix || fprio < math.abs(outer_prio) || -fprio == outer_prio || (outer_prio == 1) || fprio == outer_prio
      val res = latex_term(trm1, fprio, false) + " \\Imp " + latex_term(trm2, fprio, false)
      if (needbs) "(" + res + ")" else res

    case Equiv(trm1, trm2) =>
      val fprio = 2
      val needbs = pre_post_fix || fprio < math.abs(outer_prio) || -fprio == outer_prio || fprio == outer_prio
      val res = latex_term(trm1, fprio, false) + " \\Equiv " + latex_term(trm2, fprio, false)
      if (needbs) "(" + res + ")" else res

    case FunctionModification(fc,args,value) => Prettyprint.xformat("~A(~{~A~^, ~}; ~A)",
      latex_term(fc, 0, false), args map (sutrm => latex_term(sutrm, 0, false)), latex_term(value, 0, false))

    case Ap(fct,termlist) =>
      // If the head is neither an operator nor a variable, the head is put in parentheses and
      // followed by the argument list.
      if (!(fct.opp || fct.xovp)) "(" + latex_term(fct, 0, false) + ")" +
        Prettyprint.xformat("(~{~A~^, ~})", termlist map (sutrm => latex_term(sutrm, 0, false)))
      else
      {
        val fctsym = if(fct.xovp) fct.xovsym else fct.opsym
        val fprio = if(fct.opp) fct.prioint else 0

        // A format string from _termreplist_ for the symbol name comes first; otherwise the
        // operator is printed according to its shape.
        orl(
          {
            val formatstr = ListFct.assocsnd(fctsym.name, _termreplist_)
            Prettyprint.xformat(formatstr,termlist.map(trm => latex_term(trm, fprio, false)))
          },
        {
          val lfct = latex_symbol(fctsym, 2)
          // An if-then-else is printed as cond $\supset$ then; else, and is parenthesised whenever
          // it has any binding context.
          if (fct.iteopp) {
            val needbs = (pre_post_fix || outer_prio != 0)
            val res = latex_term(termlist(0), fprio, false) + " $\\supset$ " + latex_term(termlist(1), fprio, false) + "; " + latex_term(termlist(2), fprio, false)
            if (needbs) "(" + res + ")" else res
          }
          else
          {
            val optoutfixprint = latex_outfixes(fctsym, termlist, fprio)
            if(optoutfixprint.isDefined)
              optoutfixprint.get
            else if (prefixp(termlist, fprio)) {
              val sultrm = latex_term(termlist.head, fprio, true)
              // A prefix application is parenthesised only when it is itself the operand of a
              // prefix or postfix operator under outer priority 1.
              val needbs = (pre_post_fix && outer_prio == 1)
              val space = if (delimiter_start(sultrm)) "" else " ";
              val res = lfct + space + sultrm
              if (needbs) "(" + res + ")" else res
            } else if (postfixp(termlist, fprio)) {
              val sultrm = latex_term(termlist.head, fprio, true)
              val space = if (delimiter_end(sultrm) || delimiter_start(lfct)) ""  else " ";
              sultrm+space+lfct
            } else if (infixp(termlist,fprio)) {
              // The left operand gets the negated priority and the right operand the positive one.
              // So for an operator of priority 5, the left-nested (a op b) op c is parenthesised
              // (outer -5 = -fprio), while the right-nested a op b op c is not.
              val sultrm1 = latex_term(termlist(0),-math.abs(fprio),false)
              val sultrm2 = latex_term(termlist(1),math.abs(fprio),false)
              val needbs = (pre_post_fix || (math.abs(fprio) < math.abs(outer_prio) || -fprio == outer_prio))
              val res = sultrm1+" "+lfct+" "+sultrm2
              if(needbs) "("+res+")" else res
            }
            else
              // An application that matches none of these shapes is printed as the symbol followed
              // by its arguments in parentheses and separated by commas.
              lfct + "(" + Prettyprint.xformat("~{~A~^, ~}", termlist map (trm => latex_term(trm, fprio, false))) + ")"
          }
        })
      }
    // Expression forms not handled above are printed as an ellipsis.
    case _ => "\\ldots"
  }

  /**
   * Total extent of a grid of nodes: x slots of node plus gap, plus one more gap. For example, 3
   * slots with node 10 and gap 20 give 3*30+20 = 110.
   */
  def compute_winwidth(x : Int, nodewidth : Int, distwidth : Int) = x*(nodewidth + distwidth) + distwidth
  def compute_winheight(y : Int, nodeheight : Int, distheight : Int) = y*(nodeheight + distheight) + distheight

  //get all necessary parameters to be able to call maptree later.
  def init_params() : PTParams =
  {
    val params = new PTParams(false, false, true, true)
    params.nodewidth = 10; params.nodeheight = 10  //Node size.
    params.distwidth = 20; params.distheight = 15  //Minimal distance between nodes.
    // These limits are what get_init_size compares the computed picture size against.
    params.maxwinwidth = 500; params.maxwinheight = 800
    params.windowwidth = 435; params.windowheight = 645
    params.linewidth = 5
    return params
  }

  //In case the window is too big, shrink it.
  def get_init_size(params:PTParams) : (Int,Int) =
  {
    val wi = compute_winwidth(params.relx, params.nodewidth, params.distwidth)
    val he = compute_winheight(params.relx, params.nodeheight, params.distheight)
    val maxwi = params.maxwinwidth
    val maxhe = params.maxwinheight
    val minscale = 0.7
    if(wi <= maxwi && he <= maxhe)
    {
      return (wi,he)
    }
    // Each scale factor is below 1 only when that dimension is over its limit. The smaller factor
    // is applied to node size and line width, while the gaps are unchanged. For example, a width
    // of 600 against a limit of 500 gives a factor of about 0.83, so the node width of 10 becomes
    // 8.
    val wifac = if(maxwi < wi) maxwi/(wi:Double) else 1
    val hefac = if(maxhe < he) maxhe/(he:Double) else 1
    val fac = math.min(wifac,hefac)
    if(fac >= minscale) //do not shrink more than 30%.
    {
      // Writing back into params matters because latex_treedata later reads nodewidth and
      // linewidth from the same object, for example to choose the label font size.
      params.nodewidth = (fac*params.nodewidth).toInt
      params.nodeheight = (fac*params.nodeheight).toInt
      params.linewidth = (fac*params.linewidth).toInt
      return (compute_winwidth(params.relx, params.nodewidth, params.distwidth), compute_winheight(params.relx, params.nodeheight, params.distheight) )
    }
    else
    {
      params.saveable=false //Too much has to be shrunk.
      return (wi,he)
    }
  }
  def latex_printtree(tree : Tree, ginfos : List[Goalinfo], nodes : List[(Int,String)]) : String =
  {
    val params = init_params()
    // the flag is set only while painting and restored afterwards
    val sls = PaintTree._show_local_simprules_
    PaintTree._show_local_simprules_ = true
    // paint_the_tree lays the tree out into params before get_init_size reads params.relx, so
    // these calls must stay in this order.
    val tree_nodes = PaintTree.paint_the_tree(tree, params, ginfos, null, null, false, 0, true)
    val (wi,hei) = get_init_size(params)
    val treedata =  PaintTree.paint_maptree(tree_nodes, 0, (wi,hei,0,0), params, PTSupport.default_support, "", true, 1, false, false, tree, List(), 0)
    PaintTree._show_local_simprules_ = sls
    return latex_treedata(treedata, nodes, params)
  }

  def latex_treedata(treedata : TreeData, nodes : List[(Int,String)], params : PTParams) : String =
  {
    val lw = params.linewidth
    val lw2 = params.linewidth / 2
    val nw = params.nodewidth
    val nw2 = params.nodewidth / 2
    val nw4 = params.nodewidth/4
    // The picture size is the one from the painted tree data. A line width below 5 selects
    // \thinlines.
    val buf = new StringBuilder("\\begin{picture}(")
    buf.append(treedata.width)
    buf.append(",")
    buf.append(treedata.height)
    buf.append(")\n")
    if(treedata.linewidth < 5)
      buf.append("\\thinlines\n\n")
    else
      buf.append("\\thicklines\n\n")

    // Nodes are written before edges, and each node label is looked up in the nodes list.
    treedata.nodelist.foreach(nd => latex_node(nd, buf, nodes, nw, nw2))
    treedata.linelist.foreach(ld => latex_line(ld, buf))
    buf.append("\\end{picture}\n")

    buf.toString
  }

  /**
   * An edge gives one segment or, when a vertical correction is needed, two.
   */
  def latex_line(ld : LineData, buf : StringBuilder) : Unit = {
    val li = compute_line_vals(ld.src_x,ld.src_y,ld.trg_x,ld.trg_y)
    val (from_x,from_y,to_x,to_y,dist) = li.head
    latex_line_h(from_x,from_y,to_x,to_y,dist,buf)
    if(li.length == 2){
      val (from_x,from_y,to_x,to_y,dist) = li.tail.head
      latex_line_h(from_x,from_y,to_x,to_y,dist,buf)
    }
  }

  /**
   * Writes \put(x,y){\line(dx,dy){len}}. For a non-vertical LaTeX line, len is the horizontal
   * extent.
   */
  def latex_line_h(from_x:Int, from_y:Int, to_x:Int, to_y:Int, dist:Int, buf : StringBuilder) : Unit =
  {
    buf.append("\\put(")
    buf.append(from_x)
    buf.append(",")
    buf.append(from_y)
    buf.append("){\\line(")
    buf.append(to_x)
    buf.append(",")
    buf.append(to_y)
    buf.append("){")
    buf.append(dist)
    buf.append("}}\n")
  }

  /* Approximates a line by one or two segments with legal LaTeX slopes.
   * Each segment is (start x, start y, slope x, slope y, length). */
  def compute_line_vals(from_x:Int, from_y:Int, to_x:Int, to_y:Int) : List[(Int,Int, Int, Int, Int)] =
  {
    // Vertical and horizontal edges need no slope choice. A horizontal edge always uses direction
    // (1,0) and starts from the source point.
    if(from_x == to_x)
      List((from_x,from_y,0,if(from_y < to_y) 1 else -1,math.abs(to_y-from_y)))
    else if(from_y == to_y)
      List((from_x,from_y,1,0,math.abs(to_x-from_x)))
    else
    {
      val xdir = if(from_x < to_x) 1 else -1
      val ydir = if(from_y < to_y) 1 else -1
      val (x,y) = (math.abs(to_x-from_x), math.abs(to_y-from_y))
      val diff : Double = y / (x:Double)
      // legal_list is sorted by descending slope and ends with slope 0, so find always succeeds,
      // since diff is never negative. It picks the steepest legal slope that does not exceed the
      // true one.
      val (xxdir,yydir,zzdir) = legal_list.find(tr => tr._3 <= diff ).get
      // dist is the vertical shortfall of the chosen slope plus one. For example, from (0,0) to
      // (10,28): diff 2.8 selects (2,5,2.5), and dist = round(|28-25|+1) = 4. That gives a second
      // vertical segment of length 4 starting at (10,26). From (0,0) to (10,25), dist is 1, so a
      // single segment is enough.
      val dist = math.round(math.abs(y-x*zzdir)+1).toInt
      if(dist <= 1)
        //the remaining vertical correction is too small to draw.
        List((from_x,from_y,xdir*xxdir,ydir*yydir,x))
      else
        List((from_x,from_y, xdir*xxdir, ydir*yydir, x),
             (to_x,math.round(zzdir*ydir*x+from_y + 1).toInt, 0, ydir, dist))
    }
  }

  /**
   * gcd(i, 0) is i, so the only slope-0 pair kept in the legal list is (1,0).
   */
  @tailrec
  def gcd(a : Int, b : Int) : Int = if (b==0) math.abs(a) else gcd(b, a%b)
  //creates a list of slopes that are considered legal. It has the form of
  //    (x, y, y/x), where x,y are coprime and x is the length compared to y.
  def create_legal_list(x : Int, y : Int) : List[(Int,Int, Double)] =
  {
    var li : List[(Int,Int, Double)] = List()
    for( i <- 1 to x)
      for (j <- 0 to y)
        // Keeping only coprime pairs stores each slope once, in its reduced direction vector.
        if(gcd(i,j) <= 1)
          li = (i,j,j/(i:Double)) :: li
    //sort by descending slope.
    li.sortWith((x,y) => x._3 > y._3)
  }

  /**
   * Pairs up to 6 match the direction values LaTeX's picture environment accepts for \line.
   */
  val legal_list : List[(Int,Int,Double)] = create_legal_list(6,6)

  def latex_node(nd : NodeData, buf : StringBuilder, nodes : List[(Int,String)], nw : Int, nw2 : Int) : Unit =
  {
    val no = nd.seqno
    // A node whose type is not 'c' is drawn as a filled circle (\circle*); one with type 'c' is
    // drawn as an outline.
    val closed = nd.typ != 'c'
    val (x, y, w) = (nd.x, nd.y, nd.w)
    buf.append("\\put(") //anfang kreis = punkt
    buf.append(x)
    buf.append(",")
    buf.append(y)
    buf.append("){\\circle")
    if(closed) buf.append("*")
    buf.append("{")
    buf.append(w)
    buf.append("}}\n")
    //rest text

    val text = no.toString+orl(ListFct.assocsnd(no,nodes),"")

    // The label goes right of the circle centre by half a node width plus one, and down by half a
    // node width.
    buf.append("\\put(") //connect kreis and rest
    buf.append(x + 1+nw2)
    buf.append(",")
    buf.append(y -nw2 )
    buf.append("){")
    buf.append(textsize(no, nw))
    buf.append(text);
    buf.append("}\n")
  }

  /**
   * The font size depends on the node width, and node numbers above 99 get a smaller size. For
   * example, width 8 with node 120 gives \tiny, and width 8 with node 42 gives \footnotesize.
   * Widths of 13 or more add no size command.
   */
  def textsize(no : Int, nodewidth : Int) : String =
  {
    if(nodewidth < 7)
      "\\tiny "
    else if(nodewidth == 7)
    {
      if(no > 99) "\\tiny "
      else "\\scriptsize "
    }
    else if(nodewidth == 8)
    {
      if(no > 99) "\\tiny "
      else "\\footnotesize "
    }
    else if(nodewidth == 9)
    {
      if(no > 99) "\\scriptsize "
      else "\\small "
    }
    else if(nodewidth < 13)
    {
      if(no > 99) "\\footnotesize "
      else ""
    }
    else ""
  }

}
