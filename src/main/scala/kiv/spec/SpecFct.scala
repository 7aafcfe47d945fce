package kiv.spec

object SpecFct {

  /**
   * The simplifier rules of the lemma base of spec_name (instance inst_name) that are hidden:
   * hiddensimprules holds one list per specification, the specification name ("spec" for all its
   * instances or "spec[instance]" for one) followed by the names of its hidden rules. The result
   * is (true, the hidden names): the rules with these names are not used (no entry hides nothing).
   */
  def get_hiddens_for_specbase(spec_name: String, inst_name: String, hiddensimprules: List[List[String]]): (Boolean, List[String]) = {
    val keys = if (inst_name == "") List(spec_name) else List(spec_name, spec_name + "[" + inst_name + "]")
    val hidden = hiddensimprules.filter(l => l.nonEmpty && keys.contains(l.head)).flatMap(_.tail).distinct
    (true, hidden)
  }
}
