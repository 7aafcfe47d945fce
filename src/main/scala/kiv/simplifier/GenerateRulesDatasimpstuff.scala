package kiv.simplifier

import kiv.expr.Op
import kiv.proof.Seq

/**
 * Regeneration of the whole simplifier data: the simplifier rules and the forward rules are
 * regenerated from the sequents to add and to delete.
 */
trait GenerateRulesDatasimpstuff { self: Datasimpstuff =>
  def regenerate_datasimpstuff(toaddseqs: List[SeqWithFeatures], todelseqs: List[SeqWithFeatures],
                               newsimpseqs: List[SeqWithFeatures], toaddforwards: List[Seq], todelforwards: List[Seq],
                               afcts: List[Op], cfcts: List[Op]): Datasimpstuff =
    copy(dsimplist = dsimplist.regenerate_all_simplify_rules(toaddseqs, todelseqs, newsimpseqs),
         forwardrules = forwardrules.gen_forwardrules(toaddforwards, todelforwards, afcts, cfcts))
}
