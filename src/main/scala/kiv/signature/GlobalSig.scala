package kiv.signature

import scala.collection.mutable

import kiv.expr._
import kiv.mvmatch.{Exprmv, Flmv, Vlmv}
import kiv.prog.Proc
import kiv.util.StringFct

/**
 * The global signature: the predefined sorts, operations and variables, the cache of signature
 * entries (so that equal entries are the identical object), and the current signature, the table
 * against which parsing and the creation of new variables work.
 */
object GlobalSig {

  // ---------------------------------------------------------------------------------------------
  // The cache of entries

  private val entrycache = new java.util.concurrent.ConcurrentHashMap[Any, Any]()

  /** The identical object of the cache that equals x; x itself is cached if there is none. */
  def add_cached_entry[A](x: A): A = {
    val old = entrycache.putIfAbsent(x, x)
    if (old == null) x else old.asInstanceOf[A]
  }

  /** Entries that stay in the signature when a new current signature is set. */
  private val keptentries = mutable.LinkedHashSet[Any]()

  // ---------------------------------------------------------------------------------------------
  // Type constructors and types

  /** The function type constructor; it takes any number of arguments, the last is the result. */
  val FunTyCo: TyCo = Type.mkrawtyco(Symbol("->"), -1)
  /** The symbol of the tuple type constructors (one constructor for each arity). */
  val tuptycosym: Symbol = Symbol("×")
  /** The symbol of the tuple constructors ("(a, b)"). */
  val tupconstrsym: Symbol = Symbol("tuple")
  /** The symbol of the function modification f[a ; v]. */
  val modfunsym: Symbol = Symbol("modfun")

  val boolsym: Symbol = Symbol("bool")

  val bool_sort: TyCo = Type.mkrawtyco(boolsym, 0)
  val nat_sort: TyCo = Type.mkrawtyco(Symbol("nat"), 0)
  val int_sort: TyCo = Type.mkrawtyco(Symbol("int"), 0)
  val char_sort: TyCo = Type.mkrawtyco(Symbol("char"), 0)
  val string_sort: TyCo = Type.mkrawtyco(Symbol("string"), 0)
  val unit_sort: TyCo = Type.mkrawtyco(Symbol("unit"), 0)

  private val bool_type_v: Type = Type.mktyap(bool_sort, Nil)
  /** The type bool (callers write bool_type and bool_type()). */
  def bool_type(): Type = bool_type_v
  val nat_type: Type = Type.mktyap(nat_sort, Nil)
  val int_type: Type = Type.mktyap(int_sort, Nil)
  val char_type: Type = Type.mktyap(char_sort, Nil)
  val string_type: Type = Type.mktyap(string_sort, Nil)
  val unit_type: Type = Type.mktyap(unit_sort, Nil)

  /** The type variables used in the types of the predefined polymorphic operations. */
  val typevara: TyOv = Type.mktyov(Symbol("α"))
  val typevarb: TyOv = Type.mktyov(Symbol("β"))

  /** The i-th type variable (1-based), typevara and typevarb for 1 and 2. */
  def typevar(i: Int): TyOv = i match {
    case 1 => typevara
    case 2 => typevarb
    case _ => Type.mktyov(Symbol("α" + i))
  }

  /** Sorts that every signature contains and that cannot be renamed. */
  val predef_sorts: List[TyCo] = List(bool_sort, unit_sort)

  // ---------------------------------------------------------------------------------------------
  // Operations, named as the lexer reads them (not, and, or, ->, <->; ¬ ∧ ∨ → ↔ are read as these
  // names). Priorities: 0 for prefix application f(x, y); infix operations have a nonzero
  // priority (negative: left associative), one-argument operations have 1 (postfix) or -1
  // (prefix).

  private def fty(args: List[Type], res: Type): Type = Type.mkfuntype(args, res)
  private val bool2 = fty(List(bool_type, bool_type), bool_type)

  val true_rop: Op = Op(Symbol("true"), bool_type, 0, None)
  val false_rop: Op = Op(Symbol("false"), bool_type, 0, None)
  val not_rop: Op = Op(Symbol("not"), fty(List(bool_type), bool_type), -1, None)
  val and_rop: Op = Op(Symbol("and"), bool2, 4, None)
  val or_rop: Op = Op(Symbol("or"), bool2, 3, None)
  val imp_rop: Op = Op(Symbol("->"), bool2, 2, None)
  val equiv_rop: Op = Op(Symbol("<->"), bool2, 1, None)
  /** Equality, polymorphic in the type of its arguments. */
  val eq_rop: Op = Op(Symbol("="), fty(List(typevara, typevara), bool_type), 5, None)
  /** Conditional term (φ ⊃ t1; t2), polymorphic in the type of its branches. */
  val ite_rop: Op = Op(Symbol("⊃"), fty(List(bool_type, typevara, typevara), typevara), 0, None)
  val tl_dnf_rop: Op = Op(Symbol("tl-dnf"), fty(List(bool_type, bool_type, bool_type), bool_type), 0, None)
  val tl_cnf_rop: Op = Op(Symbol("tl-cnf"), fty(List(bool_type, bool_type, bool_type), bool_type), 0, None)

  private val true_op_v: InstOp = true_rop.toInstOp
  private val false_op_v: InstOp = false_rop.toInstOp
  /** The formulas true and false (callers write true_op and true_op()). */
  def true_op(): InstOp = true_op_v
  def false_op(): InstOp = false_op_v
  val not_op: InstOp = not_rop.toInstOp
  val and_op: InstOp = and_rop.toInstOp
  val or_op: InstOp = or_rop.toInstOp
  val imp_op: InstOp = imp_rop.toInstOp
  val equiv_op: InstOp = equiv_rop.toInstOp
  val tl_dnf_op: InstOp = tl_dnf_rop.toInstOp
  val tl_cnf_op: InstOp = tl_cnf_rop.toInstOp

  /** The equality at the type ty of its arguments. */
  def eq_op(ty: Type): InstOp = InstOp(eq_rop, fty(List(ty, ty), bool_type))
  /** The conditional term whose branches have type ty. */
  def ite_op(ty: Type): InstOp = InstOp(ite_rop, fty(List(bool_type, ty, ty), ty))

  /** The boolean connectives, as they stand in applications. */
  val bool_ops: List[InstOp] = List(not_op, and_op, or_op, imp_op, equiv_op)

  // natural numbers
  private val nat1 = fty(List(nat_type), nat_type)
  private val nat2 = fty(List(nat_type, nat_type), nat_type)
  private val natp = fty(List(nat_type, nat_type), bool_type)
  private val nvar_m = Xov(Symbol("m"), nat_type, false)
  private val nvar_n = Xov(Symbol("n"), nat_type, false)

  val nat_zero: NumOp = Numint(BigInt(0), nat_type)
  val nat_succ_rop: Op = Op(Symbol("+1"), nat1, 1, None)
  val nat_less_rop: Op = Op(Symbol("<"), natp, 5, None)
  val nat_lesseq_rop: Op = Op(Symbol("≤"), natp, 5, None)
  val nat_greater_rop: Op = Op(Symbol(">"), natp, 5, None)
  val nat_greatereq_rop: Op = Op(Symbol("≥"), natp, 5, None)
  val nat_add_rop: Op = Op(Symbol("+"), nat2, -8, None)
  val nat_mult_rop: Op = Op(Symbol("*"), nat2, 11, None)
  /** Partial operations have their domain as a predicate on the arguments: m -1 is defined for m ≠ 0. */
  val nat_ppred_rop: Op = Op(Symbol("-1"), nat1, 1,
    Some(Lambda(List(nvar_m), Ap(not_op, List(Ap(eq_op(nat_type), List(nvar_m, nat_zero.toInstOp)))))))
  /** m - n is defined for n ≤ m. */
  val nat_psub_rop: Op = Op(Symbol("-"), nat2, -8,
    Some(Lambda(List(nvar_m, nvar_n), Ap(nat_lesseq_rop.toInstOp, List(nvar_n, nvar_m)))))
  /** m / n and m % n are defined for n ≠ 0. */
  val nat_pdiv_rop: Op = Op(Symbol("/"), nat2, 11,
    Some(Lambda(List(nvar_m, nvar_n), Ap(not_op, List(Ap(eq_op(nat_type), List(nvar_n, nat_zero.toInstOp)))))))
  val nat_pmod_rop: Op = Op(Symbol("%"), nat2, 11,
    Some(Lambda(List(nvar_m, nvar_n), Ap(not_op, List(Ap(eq_op(nat_type), List(nvar_n, nat_zero.toInstOp)))))))

  val nat_succ_op: InstOp = nat_succ_rop.toInstOp
  val nat_ppred_op: InstOp = nat_ppred_rop.toInstOp
  val nat_less_op: InstOp = nat_less_rop.toInstOp
  val nat_lesseq_op: InstOp = nat_lesseq_rop.toInstOp
  val nat_greater_op: InstOp = nat_greater_rop.toInstOp
  val nat_greatereq_op: InstOp = nat_greatereq_rop.toInstOp
  val nat_add_op: InstOp = nat_add_rop.toInstOp
  val nat_mult_op: InstOp = nat_mult_rop.toInstOp
  val nat_psub_op: InstOp = nat_psub_rop.toInstOp
  val nat_pdiv_op: InstOp = nat_pdiv_rop.toInstOp
  val nat_pmod_op: InstOp = nat_pmod_rop.toInstOp

  // integers
  private val int1 = fty(List(int_type), int_type)
  private val int2 = fty(List(int_type, int_type), int_type)
  private val intp = fty(List(int_type, int_type), bool_type)
  private val ivar_i = Xov(Symbol("i"), int_type, false)
  private val ivar_j = Xov(Symbol("j"), int_type, false)
  private val int_zero: NumOp = Numint(BigInt(0), int_type)

  val int_succ_rop: Op = Op(Symbol("+1"), int1, 1, None)
  val int_pred_rop: Op = Op(Symbol("-1"), int1, 1, None)
  val int_unary_sub_rop: Op = Op(Symbol("-"), int1, -1, None)
  val int_abs_rop: Op = Op(Symbol("abs"), int1, 0, None)
  val int_less_rop: Op = Op(Symbol("<"), intp, 5, None)
  val int_lesseq_rop: Op = Op(Symbol("≤"), intp, 5, None)
  val int_greater_rop: Op = Op(Symbol(">"), intp, 5, None)
  val int_greatereq_rop: Op = Op(Symbol("≥"), intp, 5, None)
  val int_add_rop: Op = Op(Symbol("+"), int2, -8, None)
  val int_sub_rop: Op = Op(Symbol("-"), int2, -8, None)
  val int_mult_rop: Op = Op(Symbol("*"), int2, 11, None)
  /** i / j and i % j are defined for j ≠ 0. */
  val int_pdiv_rop: Op = Op(Symbol("/"), int2, 11,
    Some(Lambda(List(ivar_i, ivar_j), Ap(not_op, List(Ap(eq_op(int_type), List(ivar_j, int_zero.toInstOp)))))))
  val int_pmod_rop: Op = Op(Symbol("%"), int2, 11,
    Some(Lambda(List(ivar_i, ivar_j), Ap(not_op, List(Ap(eq_op(int_type), List(ivar_j, int_zero.toInstOp)))))))

  val int_succ_op: InstOp = int_succ_rop.toInstOp
  val int_pred_op: InstOp = int_pred_rop.toInstOp
  val int_less_op: InstOp = int_less_rop.toInstOp
  val int_lesseq_op: InstOp = int_lesseq_rop.toInstOp
  val int_greater_op: InstOp = int_greater_rop.toInstOp
  val int_greatereq_op: InstOp = int_greatereq_rop.toInstOp
  val int_add_op: InstOp = int_add_rop.toInstOp
  val int_sub_op: InstOp = int_sub_rop.toInstOp
  val int_mult_op: InstOp = int_mult_rop.toInstOp
  val int_pdiv_op: InstOp = int_pdiv_rop.toInstOp
  val int_pmod_op: InstOp = int_pmod_rop.toInstOp

  // tuples and function modification

  /** The tuple type of n type variables, (α1 × ... × αn). */
  private def tupvarstype(n: Int): Type = Type.mktupty((1 to n).toList.map(typevar))

  /** The constructor of n-tuples, (α1, ..., αn) : α1 × ... × αn → (α1 × ... × αn). */
  def mktupconstr(n: Int): Op =
    add_cached_entry(Op(tupconstrsym, fty((1 to n).toList.map(typevar), tupvarstype(n)), 0, None))

  /** The selector of the i-th component (1-based) of an n-tuple, written postfix as ".i". */
  def mktupsel(i: Int, n: Int): Op =
    add_cached_entry(Op(Symbol("." + i), fty(List(tupvarstype(n)), typevar(i)), 1, None))

  /**
   * The function modification at the function type ty: f[a1, ..., an ; v] has the arguments f,
   * a1, ..., an, v and the type of f.
   */
  def mkmodfun_op(ty: Type): InstOp = {
    val argtys = ty.typelist
    val restype = ty.typ
    val opty = fty(ty :: argtys ::: List(restype), ty)
    InstOp(add_cached_entry(Op(modfunsym, opty, 0, None)), opty)
  }

  /** The predefined operations: they are in every signature and cannot be renamed. */
  val predef_ops: List[Op] = List(true_rop, false_rop, not_rop, and_rop, or_rop, imp_rop, equiv_rop, eq_rop, ite_rop, tl_dnf_rop, tl_cnf_rop)

  /** Whether op is predefined, or a tuple or modification operation. */
  def is_predef_op(op: NumOp): Boolean = op match {
    case o: Op =>
      predef_ops.contains(o) || o.opsym == tupconstrsym || o.opsym == modfunsym ||
        (o.opsym.name.startsWith(".") && o.typ.funtypep && o.typ.typelist.length == 1 && o.typ.typelist.head.tupletypep)
    case _ => false
  }

  // ---------------------------------------------------------------------------------------------
  // Predefined variables and metavariables

  val bool_var: Xov = Xov(Symbol("boolvar"), bool_type, false)
  val bool_var0: Xov = Xov(Symbol("boolvar0"), bool_type, false)
  val bool_var1: Xov = Xov(Symbol("boolvar1"), bool_type, false)
  val flexbool_var: Xov = Xov(Symbol("Boolvar"), bool_type, true)

  val predef_vars: List[Xov] = List(bool_var, bool_var0, bool_var1, flexbool_var)

  val phimv: Exprmv = Exprmv(Symbol("$phi"), bool_type)
  val taumv: Exprmv = Exprmv(Symbol("$tau"), bool_type)
  val vlmv: Vlmv = Vlmv(Symbol("$vl"))
  val vl0mv: Vlmv = Vlmv(Symbol("$vl0"))
  val Gammamv: Flmv = Flmv(Symbol("$Gamma"))
  val Deltamv: Flmv = Flmv(Symbol("$Delta"))
  val Gamma0mv: Flmv = Flmv(Symbol("$Gamma0"))
  val Delta0mv: Flmv = Flmv(Symbol("$Delta0"))

  val predef_mvs: List[MVentry] = List(phimv, taumv, vlmv, vl0mv, Gammamv, Deltamv, Gamma0mv, Delta0mv)

  def add_keepflag(entry: Any): Unit = keptentries.synchronized { keptentries += entry }

  /** Whether the entry is predefined or was added to be kept. */
  def entry_has_keepflag(entry: Any): Boolean =
    predef_sorts.contains(entry) || predef_ops.contains(entry) || predef_vars.contains(entry) ||
      keptentries.synchronized { keptentries.contains(entry) }

  /** The symbol under which an entry is stored in a signature table. */
  def entry_symbol(entry: Any): Symbol = entry match {
    case so: TyCo => so.tycosym
    case op: NumOp => op.opsym
    case p: Proc => p.procsym
    case x: Xov => x.xovsym
    case e: Sigentry => e.entrysym
    case _ => throw kiv.util.Typeerror(List("No signature entry: " + entry))
  }

  /**
   * The variable whose name is the prefix of the name of x: trailing digits and primes are
   * dropped (x0, x1, x' belong to the declared variable x).
   */
  def prefixvar(x: Xov): Xov = {
    val name = x.xovsym.name
    val prefix = prefixname(name)
    if (prefix == name || prefix == "") x
    else add_cached_entry(Xov(Symbol(prefix), x.typ, x.flexiblep))
  }

  def prefixname(name: String): String = {
    val noprimes = name.reverse.dropWhile(_ == '\'').reverse
    val nodigits = StringFct.trim_final_digits(noprimes)
    if (nodigits == "") noprimes else nodigits
  }

  // ---------------------------------------------------------------------------------------------
  // The current signature

  /** A fresh table that holds the predefined entries and all kept entries. */
  def empty_sig: Currentsig = {
    val csig = Currentsig.empty_currentsig
    for (so <- predef_sorts) Currentsig.cursig_adjoin(so.tycosym, so, csig)
    for (op <- predef_ops) Currentsig.cursig_adjoin(op.opsym, op, csig)
    for (x <- predef_vars) Currentsig.cursig_adjoin(x.xovsym, x, csig)
    for (mv <- predef_mvs) Currentsig.cursig_adjoin(mv.entrysym, mv, csig)
    for (e <- keptentries.synchronized { keptentries.toList }) Currentsig.cursig_adjoin(entry_symbol(e), e, csig)
    csig
  }

  @volatile private var currentsig: Currentsig = empty_sig

  def readcurrentsig(): Currentsig = currentsig

  /** Makes csig the current signature, without checking it. */
  def setcurrentsig_unchecked(csig: Currentsig): Unit = { currentsig = csig }

  /** The entries of the current signature with the symbol. */
  def current_sig_entries(sym: Symbol): List[Any] = currentsig.entries(sym)

  /**
   * The entries of the current signature with the symbol and, for a symbol with trailing digits
   * or primes, the variables of its prefix symbol.
   */
  def all_sig_entries(sym: Symbol): List[Any] = {
    val prefix = prefixname(sym.name)
    val prefixvars = if (prefix == sym.name) Nil else currentsig.entries(Symbol(prefix)).filter(_.isInstanceOf[Xov])
    currentsig.entries(sym) ::: prefixvars.filterNot(currentsig.entries(sym).contains)
  }

  /** Adds an entry to the current signature (if it is not there) and returns it. */
  def add_current_entry[A](entry: A): A = {
    Currentsig.cursig_adjoin(entry_symbol(entry), entry, currentsig)
    entry
  }

  /** Evaluates body with sig (and the kept entries) as the current signature. */
  def withCurrentSig[A](sig: Signature, body: => A): A = {
    val oldsig = currentsig
    currentsig = sig.toCurrentsigWithKeepUnchecked
    try body finally currentsig = oldsig
  }

  /** withCurrentSig(sig){ body } and withCurrentSig(sig)(() => body). */
  def withCurrentSig(sig: Signature): WithSig = new WithSig(sig)

  class WithSig(sig: Signature) {
    def apply[A](body: => A): A = withCurrentSig(sig, body)
    def apply[A](body: () => A)(implicit d: DummyImplicit): A = withCurrentSig(sig, body())
  }
}
