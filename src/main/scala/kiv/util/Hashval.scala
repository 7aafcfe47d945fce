/*
 * Defines Hashval, a case class that wraps one string and mixes in KivType and LazyHashCode, and a
 * companion object that holds one prebuilt Hashval for each syntactic construct. The constants
 * fall into groups: plain programs, three program families whose strings begin with "VL: ", "RGB:
 * " and "RGD: ", then logical connectives, temporal and modal operators, and a few other
 * operators. Code that needs a tag for a construct can use the shared val instead of building a
 * new instance. No val refers to another, so the order in which the object initializes them has no
 * effect.
 */
package kiv.util

/**
 * Function: returns hashvalues for kiv types.
 */


case class Hashval(hashval_string : String) extends KivType  with LazyHashCode {

}
/**
 * Holds only immutable vals, each built once when the object is first accessed. The string is the
 * only thing that tells two constants apart, so a new constant needs a string that no other entry
 * here already uses.
 */
object Hashval {

  
  /**
   * This is the only program-level constant that sits outside the named groups below, and it has
   * no prefixed counterpart in the VL, RGB or RGD families.
   */
  val hashval_pap = new Hashval("PAp")
  val hashval_none = new Hashval("")
  val hashval_parasg = new Hashval(":=")
  val hashval_comp = new Hashval(";")
  val hashval_if = new Hashval("if then else")
  val hashval_itlif = new Hashval("if* then else")
  val hashval_while = new Hashval("while do")
  val hashval_loop = new Hashval("loop")
  val hashval_when = new Hashval("when")
  val hashval_itlwhile = new Hashval("while* do")
  /**
   * The call and bound-call strings share the prefix "#( ; )" and differ only by the trailing "
   * bound", so any test on this string must compare all of it and not just its start.
   */
  val hashval_call = new Hashval("#( ; )")
  val hashval_bcall = new Hashval("#( ; ) bound")
  val hashval_let = new Hashval("let in")
  val hashval_itllet = new Hashval("let* in")
  val hashval_matchprog = new Hashval("match")
  
  
  val hashval_choose = new Hashval("choose with in")
  val hashval_itlchoose = new Hashval("choose* with in")
  /**
   * The full variants add " ifnone" to the plain choose strings, so there are four distinct choose
   * strings: with or without "*", and with or without "ifnone".
   */
  val hashval_fullchoose = new Hashval("choose with in ifnone")
  val hashval_fullitlchoose = new Hashval("choose* with in ifnone")
  
  
  val hashval_forall = new Hashval("forall with do")
  /**
   * The fair and nfair forall strings differ only by the "nf" after "||", as in "forall|| with do"
   * against "forall||nf with do".
   */
  val hashval_forall_fair = new Hashval("forall|| with do")
  val hashval_forall_nfair = new Hashval("forall||nf with do")
  val hashval_skip = new Hashval("skip")
  val hashval_abort = new Hashval("abort")
  val hashval_pblocked = new Hashval("pblocked")
  
  
  /**
   * The thirteen parallel-operator strings are built from "||" with an optional leading "<",
   * trailing ">", suffix "b", "nf" or "nfb", or one of the letters s, a or r. For example,
   * "<||nfb" adds "<", "nf" and "b" to "||".
   */
  val hashval_ipar = new Hashval("||")
  val hashval_iparl = new Hashval("<||")
  val hashval_iparr = new Hashval("||>")
  val hashval_iparlb = new Hashval("<||b")
  val hashval_iparrb = new Hashval("||b>")
  val hashval_nfipar = new Hashval("||nf")
  val hashval_nfiparl = new Hashval("<||nf")
  val hashval_nfiparr = new Hashval("||nf>")
  val hashval_nfiparlb = new Hashval("<||nfb")
  val hashval_nfiparrb = new Hashval("||nfb>")
  val hashval_spar = new Hashval("||s")
  val hashval_apar = new Hashval("||a")
  val hashval_rpar = new Hashval("||r")

  val hashval_await = new Hashval("await")
  val hashval_por = new Hashval("OR")
  val hashval_itlpor = new Hashval("OR*")
  val hashval_atomic = new Hashval("atomic")
  val hashval_return = new Hashval("return")
  
// modules
  val hashval_annotated = new Hashval("annotated")
  /**
   * The annotated and labeled entries begin a pattern that each prefixed family repeats at its
   * end.
   */
  val hashval_labeled = new Hashval("labeled")
  
  
// ziel der Uebersetzung von pstar
  val hashval_pstar = new Hashval("pstar")

  // vl programs
  val hashval_vl_exprprog = new Hashval("VL: an exprprog")  
  /**
   * Each VL string is the matching plain string with "VL: " in front. For example, hashval_vl_comp
   * holds "VL: ;" while hashval_comp holds ";", so the two are never equal as strings.
   */
  val hashval_vl_parasg = new Hashval("VL: :=")
  val hashval_vl_comp = new Hashval("VL: ;")
  val hashval_vl_if = new Hashval("VL: if then else")
  val hashval_vl_itlif = new Hashval("VL: if* then else")
  val hashval_vl_while = new Hashval("VL: while do")
  val hashval_vl_itlwhile = new Hashval("VL: while* do")
  val hashval_vl_call = new Hashval("VL: #( ; )")
  val hashval_vl_bcall = new Hashval("VL: #( ; ) bound")
  val hashval_vl_let = new Hashval("VL: let in")
  val hashval_vl_itllet = new Hashval("VL: let* in")

  val hashval_vl_choose = new Hashval("VL: choose with in")
  val hashval_vl_itlchoose = new Hashval("VL: choose* with in")
  val hashval_vl_fullchoose = new Hashval("VL: choose with in ifnone")
  val hashval_vl_fullitlchoose = new Hashval("VL: choose* with in ifnone")
  val hashval_vl_skip = new Hashval("VL: skip")
  val hashval_vl_abort = new Hashval("VL: abort")
  val hashval_vl_pblocked = new Hashval("VL: pblocked")
  
  val hashval_vl_ipar = new Hashval("VL: ||")
  val hashval_vl_iparl = new Hashval("VL: <||")
  val hashval_vl_iparr = new Hashval("VL: ||>")
  val hashval_vl_iparlb = new Hashval("VL: <||b")
  val hashval_vl_iparrb = new Hashval("VL: ||b>")
  val hashval_vl_nfipar = new Hashval("VL: ||nf")
  val hashval_vl_nfiparl = new Hashval("VL: <||nf")
  val hashval_vl_nfiparr = new Hashval("VL: ||nf>")
  val hashval_vl_nfiparlb = new Hashval("VL: <||nfb")
  val hashval_vl_nfiparrb = new Hashval("VL: ||nfb>")
  val hashval_vl_spar = new Hashval("VL: ||s")
  val hashval_vl_apar = new Hashval("VL: ||a")
  val hashval_vl_rpar = new Hashval("VL: ||r")

  val hashval_vl_await = new Hashval("VL: await")
  val hashval_vl_por = new Hashval("VL: OR")
  val hashval_vl_itlpor = new Hashval("VL: OR*")
  val hashval_vl_atomic = new Hashval("VL: atomic")
  /**
   * This constant holds "VL: :-". It is not the same entry as hashval_vl_labeled below, which
   * holds "VL: labeled", even though the two names differ by only one letter.
   */
  val hashval_vl_labelled = new Hashval("VL: :-")
  val hashval_vl_pstar = new Hashval("VL: pstar")
  /**
   * The VL, RGB and RGD families each have throw and try entries built into the family. The plain
   * group keeps its own throw and try constants further down, after the logical and temporal ones.
   */
  val hashval_vl_throw = new Hashval("VL: throw")
  val hashval_vl_try = new Hashval("VL: try catch")
  val hashval_vl_forall_fair = new Hashval("VL: forall|| with do")
  val hashval_vl_forall_nfair = new Hashval("VL: forall||nf with do")

  val hashval_vl_when = new Hashval("VL: when")
  val hashval_vl_return = new Hashval("VL: return")
// modules
  val hashval_vl_annotated = new Hashval("VL: annotated")
  val hashval_vl_labeled = new Hashval("VL: labeled")
  
// RGB programs
  val hashval_rgb_exprprog = new Hashval("RGB: an exprprog")  
  /**
   * The RGB family repeats the VL list with "RGB: " in front, such as "RGB: :=". It has no
   * counterpart of the VL ":-" entry.
   */
  val hashval_rgb_parasg = new Hashval("RGB: :=")
  val hashval_rgb_comp = new Hashval("RGB: ;")
  val hashval_rgb_if = new Hashval("RGB: if then else")
  val hashval_rgb_itlif = new Hashval("RGB: if* then else")
  val hashval_rgb_while = new Hashval("RGB: while do")
  val hashval_rgb_itlwhile = new Hashval("RGB: while* do")
  val hashval_rgb_call = new Hashval("RGB: #( ; )")
  val hashval_rgb_bcall = new Hashval("RGB: #( ; ) bound")
  val hashval_rgb_let = new Hashval("RGB: let in")
  val hashval_rgb_itllet = new Hashval("RGB: let* in")

  val hashval_rgb_choose = new Hashval("RGB: choose with in")
  val hashval_rgb_itlchoose = new Hashval("RGB: choose* with in")
  val hashval_rgb_fullchoose = new Hashval("RGB: choose with in ifnone")
  val hashval_rgb_fullitlchoose = new Hashval("RGB: choose* with in ifnone")
  val hashval_rgb_skip = new Hashval("RGB: skip")
  val hashval_rgb_abort = new Hashval("RGB: abort")
  val hashval_rgb_pblocked = new Hashval("RGB: pblocked")
  
  val hashval_rgb_ipar = new Hashval("RGB: ||")
  val hashval_rgb_iparl = new Hashval("RGB: <||")
  val hashval_rgb_iparr = new Hashval("RGB: ||>")
  val hashval_rgb_iparlb = new Hashval("RGB: <||b")
  val hashval_rgb_iparrb = new Hashval("RGB: ||b>")
  val hashval_rgb_nfipar = new Hashval("RGB: ||nf")
  val hashval_rgb_nfiparl = new Hashval("RGB: <||nf")
  val hashval_rgb_nfiparr = new Hashval("RGB: ||nf>")
  val hashval_rgb_nfiparlb = new Hashval("RGB: <||nfb")
  val hashval_rgb_nfiparrb = new Hashval("RGB: ||nfb>")
  val hashval_rgb_spar = new Hashval("RGB: ||s")
  val hashval_rgb_apar = new Hashval("RGB: ||a")
  val hashval_rgb_rpar = new Hashval("RGB: ||r")

  val hashval_rgb_await = new Hashval("RGB: await")
  val hashval_rgb_por = new Hashval("RGB: OR")
  val hashval_rgb_itlpor = new Hashval("RGB: OR*")
  val hashval_rgb_atomic = new Hashval("RGB: atomic")
  val hashval_rgb_pstar = new Hashval("RGB: pstar")
  val hashval_rgb_throw = new Hashval("RGB: throw")
  val hashval_rgb_try = new Hashval("RGB: try catch")
  val hashval_rgb_forall_fair = new Hashval("RGB: forall|| with do")
  val hashval_rgb_forall_nfair = new Hashval("RGB: forall||nf with do")
  
  val hashval_rgb_when = new Hashval("RGB: when")
  val hashval_rgb_return = new Hashval("RGB: return")
  
// modules
  val hashval_rgb_annotated = new Hashval("RGB: annotated")
  val hashval_rgb_labeled = new Hashval("RGB: labeled")
  
  // RGD programs
  val hashval_rgd_exprprog = new Hashval("RGD: an exprprog")  
  /**
   * The RGD family uses the same layout as the RGB family, with "RGD: " in front of each string,
   * such as "RGD: :=".
   */
  val hashval_rgd_parasg = new Hashval("RGD: :=")
  val hashval_rgd_comp = new Hashval("RGD: ;")
  val hashval_rgd_if = new Hashval("RGD: if then else")
  val hashval_rgd_itlif = new Hashval("RGD: if* then else")
  val hashval_rgd_while = new Hashval("RGD: while do")
  val hashval_rgd_itlwhile = new Hashval("RGD: while* do")
  val hashval_rgd_call = new Hashval("RGD: #( ; )")
  val hashval_rgd_bcall = new Hashval("RGD: #( ; ) bound")
  val hashval_rgd_let = new Hashval("RGD: let in")
  val hashval_rgd_itllet = new Hashval("RGD: let* in")

  val hashval_rgd_choose = new Hashval("RGD: choose with in")
  val hashval_rgd_itlchoose = new Hashval("RGD: choose* with in")
  val hashval_rgd_fullchoose = new Hashval("RGD: choose with in ifnone")
  val hashval_rgd_fullitlchoose = new Hashval("RGD: choose* with in ifnone")
  val hashval_rgd_skip = new Hashval("RGD: skip")
  val hashval_rgd_abort = new Hashval("RGD: abort")
  val hashval_rgd_pblocked = new Hashval("RGD: pblocked")
  
  val hashval_rgd_ipar = new Hashval("RGD: ||")
  val hashval_rgd_iparl = new Hashval("RGD: <||")
  val hashval_rgd_iparr = new Hashval("RGD: ||>")
  val hashval_rgd_iparlb = new Hashval("RGD: <||b")
  val hashval_rgd_iparrb = new Hashval("RGD: ||b>")
  val hashval_rgd_nfipar = new Hashval("RGD: ||nf")
  val hashval_rgd_nfiparl = new Hashval("RGD: <||nf")
  val hashval_rgd_nfiparr = new Hashval("RGD: ||nf>")
  val hashval_rgd_nfiparlb = new Hashval("RGD: <||nfb")
  val hashval_rgd_nfiparrb = new Hashval("RGD: ||nfb>")
  val hashval_rgd_spar = new Hashval("RGD: ||s")
  val hashval_rgd_apar = new Hashval("RGD: ||a")
  val hashval_rgd_rpar = new Hashval("RGD: ||r")

  val hashval_rgd_await = new Hashval("RGD: await")
  val hashval_rgd_por = new Hashval("RGD: OR")
  val hashval_rgd_itlpor = new Hashval("RGD: OR*")
  val hashval_rgd_atomic = new Hashval("RGD: atomic")
  val hashval_rgd_pstar = new Hashval("RGD: pstar")
  val hashval_rgd_throw = new Hashval("RGD: throw")
  val hashval_rgd_try = new Hashval("RGD: try catch")
  val hashval_rgd_forall_fair = new Hashval("RGD: forall|| with do")
  val hashval_rgd_forall_nfair = new Hashval("RGD: forall||nf with do")
  
  val hashval_rgd_when = new Hashval("RGD: when")
  val hashval_rgd_return = new Hashval("RGD: return")
  
// modules
  val hashval_rgd_annotated = new Hashval("RGD: annotated")
  val hashval_rgd_labeled = new Hashval("RGD: labeled")
  
  /**
   * The connective strings are lowercase. hashval_dis holds "or" while hashval_por holds "OR", so
   * the two tags stay apart only because string comparison here is case-sensitive.
   */
  val hashval_true = new Hashval("true")
  val hashval_false = new Hashval("false")
  val hashval_not = new Hashval("not")
  val hashval_con = new Hashval("and")
  val hashval_dis = new Hashval("or")
  val hashval_imp = new Hashval("->")
  val hashval_equiv = new Hashval("<->")
  val hashval_all = new Hashval("all")
  val hashval_ex = new Hashval("ex")

// temporallogik

  // programmmodaloperatoren, tauchen in programmen nicht auf.
  val hashval_dia = new Hashval("< >")
  /**
   * The box string "[ ]" also appears inside "[ ]RG" further down. Because the comparison uses the
   * whole string, hashval_box and hashval_rgbox are different tags.
   */
  val hashval_box = new Hashval("[ ]")
  val hashval_sdia = new Hashval("<| |>")
  val hashval_last = new Hashval("last")
  val hashval_lastexc = new Hashval("lastexc")
  /**
   * The prime and double-prime strings are "[']" and "['']", which differ only in the number of
   * quote characters.
   */
  val hashval_prime = new Hashval("[']")
  val hashval_dprime = new Hashval("['']")

  // nicht in programmen
  val hashval_alw = new Hashval("\\G")
  /**
   * In Scala source "\\F" is a two-character string, a backslash followed by F. The same holds for
   * the other backslash entries in this group.
   */
  val hashval_ev = new Hashval("\\F")
  val hashval_until = new Hashval("until")
  val hashval_unless = new Hashval("unless")
  val hashval_sustains = new Hashval("sustains")
  val hashval_snx = new Hashval("\\X")
  val hashval_wnx = new Hashval("\\W")
  val hashval_pall = new Hashval("\\A")
  val hashval_pex = new Hashval("\\E")

  // modaleoperatoren der kripke-struktur-logik, tauchen auch nicht in programmen auf
  val hashval_rgbox = new Hashval("[ ]RG")
  val hashval_rgdia = new Hashval("< >RG")

// praedikaten
  
  
  val hashval_exx = new Hashval("extl")


  /**
   * These plain constants have no prefix. hashval_exprprog holds "an exprprog", which differs from
   * the prefixed "VL: an exprprog", "RGB: an exprprog" and "RGD: an exprprog".
   */
  val hashval_tlprefix = new Hashval("tlprefix")
  val hashval_star = new Hashval("star")
  val hashval_exprprog = new Hashval("an exprprog")
  val hashval_try = new Hashval("try catch")
  val hashval_throw = new Hashval("throw")
  /**
   * The string "blocked" is distinct from "pblocked" and from the prefixed pblocked strings, so
   * these are separate tags.
   */
  val hashval_blocked = new Hashval("blocked")

// termalgebra
val hashval_tldnf = new Hashval("tl-dnf")
/**
 * The two normal-form tags are "tl-dnf" and "tl-cnf", which differ in a single letter.
 */
val hashval_tlcnf = new Hashval("tl-cnf")

val hashval_bool = new Hashval("bool")
/**
 * This holds ":" alone. It is a different string from ":=" in hashval_parasg and from ":-" in
 * hashval_vl_labelled, so none of these three tags equals another.
 */
val hashval_ite = new Hashval(":")

}
