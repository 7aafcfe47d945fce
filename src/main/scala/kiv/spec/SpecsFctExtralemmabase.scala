package kiv.spec

import kiv.lemmabase.{Extralemmabase, Specheuinfo}
import kiv.util.Primitive.detunion_eq

trait SpecsFctExtralemmabase { self: Extralemmabase =>

  /**
   * The heuristic info of the specification with the predicates, size functions and constructors
   * of the heuristic info of another base added (the donotuse count is this one's).
   */
  def union_specheuinfo(other: Extralemmabase): Extralemmabase = {
    val mine = get_specheuinfo_extralemmabase
    val theirs = other.get_specheuinfo_extralemmabase
    Specheuinfo(detunion_eq(mine.prdslot, theirs.prdslot),
                detunion_eq(mine.sizeslot, theirs.sizeslot),
                detunion_eq(mine.constrslot, theirs.constrslot),
                mine.donotuse)
  }
}
