package kiv.tl

import OperatorFct.{rfun_seq2, rfun_opt, rfun_or1}

/**
 * The steps of a normal form computation (PrepareNotlastfma calls Step.step_calc_all_fun; CalcDnfCnf,
 * PrepareFma and PrepareLastfma import Step._). The other files of kiv.tl import no member of it
 * that another object holds.
 */
object Step {

  /**
   * The step for a connective whose normal form is a conjunction of universals (cnf): the lemma
   * function lemf normalises the parts; then the first of the cases true, conjunction, universal
   * and the rest that applies (none may apply: then the result of lemf is the normal form).
   */
  def step_calc_all_fun(lemf: Tlstate[Tlseq] => Tlstate[Tlseq], truef: Tlstate[Tlseq] => Tlstate[Tlseq],
                        conf: Tlstate[Tlseq] => Tlstate[Tlseq], allf: Tlstate[Tlseq] => Tlstate[Tlseq],
                        restf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    rfun_seq2(lemf, rfun_opt(rfun_or1(List(truef, conf, allf, restf))))
}
