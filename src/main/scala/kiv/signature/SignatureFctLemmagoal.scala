package kiv.signature

import kiv.lemmabase.Lemmagoal

/**
 * Signature functions on lemma goals. The signature of a goal itself comes from
 * CurrentsigLemmagoal; no further member is called on goals.
 */
trait SignatureFctLemmagoal { this: Lemmagoal =>
}
