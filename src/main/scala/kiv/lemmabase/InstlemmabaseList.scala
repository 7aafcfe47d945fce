package kiv.lemmabase

import kiv.spec.SpecFctInstlemmabaseList

object InstlemmabaseList {
  implicit def toInstlemmabaseList(instlemmabaselist: List[Instlemmabase]): InstlemmabaseList =
    new InstlemmabaseList(instlemmabaselist)
}

/**
 * The operations on the instance bases of one specification.
 */
class InstlemmabaseList(val instlemmabaselist: List[Instlemmabase])
  extends SpecFctInstlemmabaseList with SpeclemmabaseFctInstlemmabaseList {

  /** f applied to every lemma of every instance, in instance order */
  def extract[A](f: (Lemmainfo0, String, String) => A, speclbname: String): List[A] =
    instlemmabaselist.flatMap(_.extract(f, speclbname))
}
