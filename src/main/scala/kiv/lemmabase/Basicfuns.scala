package kiv.lemmabase

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.fileio.Directory.concdir
import kiv.fileio.file.{delete_file, file_existsp, file_write_date, load_obj, save_obj}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Proofinfo, Tree}
import kiv.signature.Currentsig
import kiv.util.{Fileerror, Signatureerror}
import kiv.util.Basicfuns.{fail, print_confirm, print_error_anyfail}

import scala.annotation.tailrec

/**
 * Reading and writing the files of the lemma directory of a unit: the lemma base, the proof trees
 * and proof infos of its lemmas, and the lock that keeps two sessions from changing the directory
 * at the same time. The *_til_ok functions ask the user whether to try again when a file cannot
 * be read or written, and fail when the user declines.
 */
object Basicfuns {

  /** the lock file of a lemma directory */
  def lockfile(dir: Directory): String = concdir(dir.truename, kiv.project.directory_lock)

  /** the file holding the lemma base of a lemma directory */
  def lemmabasefile(dir: Directory): String = concdir(dir.truename, GlobalFileDirNames.global_lemma_filename)

  /** true if the lemma directory is not locked (by this or another session) */
  def check_lockdir(dir: Directory): Boolean = !file_existsp(lockfile(dir))

  /**
   * Locks the lemma directory; fails if it is locked already. Creating the lock file is atomic,
   * so of two sessions locking at the same time only one succeeds.
   */
  def lockdir(dir: Directory): Unit = {
    val f = kiv.fileio.file.resolveKIVPath(lockfile(dir))
    val created =
      try { f.createNewFile() }
      catch { case x: java.io.IOException => throw Fileerror(List(lformat("Cannot lock directory ~A: ~A", dir.truename, x.getMessage)), x) }
    if (!created) fail()
  }

  /**
   * Locks the lemma directory, waiting for another session to release it: after some seconds the
   * user is asked whether to wait further (and the call fails if not).
   */
  @tailrec
  def lockdir_wait(dir: Directory): Unit = {
    val tries = 20
    var locked = false
    var i = 0
    while (!locked && i < tries) {
      locked = try { lockdir(dir); true } catch { case kiv.util.Failure => false }
      if (!locked) Thread.sleep(250)
      i += 1
    }
    if (!locked) {
      if (print_confirm(lformat("The directory ~A is locked by another session.~%Wait until it is unlocked?", dir.truename)))
        lockdir_wait(dir)
      else fail()
    }
  }

  /** removes the lock of the lemma directory (nothing happens if there is none) */
  def unlockdir(dir: Directory): Unit = {
    val f = lockfile(dir)
    if (file_existsp(f)) delete_file(f)
  }

  /** unlocks the lemma directory and fails */
  def unlockdir_fail(dir: Directory): Nothing = {
    unlockdir(dir)
    fail()
  }

  /* ---------------------------------------------------------------- */
  /* proofs and proof infos                                           */

  /** loads an object, asking the user to try again when loading fails */
  @tailrec
  private def load_til_ok[A](csig: Option[Currentsig], file1: String, what: String): A = {
    val loaded: Option[A] =
      try Some(load_obj[A](csig, file1))
      catch { case x@(_: Fileerror | _: Signatureerror) =>
        if (print_confirm(lformat("I cannot load the ~A~%~A.~%Reason: ~A~%Try to load again?", what, file1, x))) None
        else fail()
      }
    loaded match {
      case Some(obj) => obj
      case None => load_til_ok[A](csig, file1, what)
    }
  }

  /** saves an object, asking the user to try again when saving fails */
  @tailrec
  private def save_til_ok(obj: Any, file1: String, what: String): Unit = {
    val retry =
      try { save_obj(obj, file1); false }
      catch { case x: Fileerror =>
        if (print_confirm(lformat("I cannot save the ~A to~%~A.~%Reason: ~A~%Try to save again?", what, file1, x))) true
        else fail()
      }
    if (retry) save_til_ok(obj, file1, what)
  }

  def load_tree_til_ok(file1: String): Tree = load_til_ok[Tree](None, file1, "proof")

  def save_tree_til_ok(tree: Tree, file1: String): Unit = save_til_ok(tree, file1, "proof")

  /** loads the proof info; with a signature, the symbols of the info are checked against it */
  def load_proofinfo_til_ok(csig: Option[Currentsig], file1: String): Proofinfo =
    load_til_ok[Proofinfo](csig, file1, "proof info")

  def save_proofinfo_til_ok(info: Proofinfo, file1: String): Unit = save_til_ok(info, file1, "proof info")

  /**
   * Checks that the proof tree (with the goal infos of its proof info) is over the signature
   * csig (nothing to check without one): raises a Signatureerror if a sequent of the tree uses a
   * symbol that is not in it.
   */
  def check_tree_sig(tree: Tree, goalinfos: List[kiv.proof.Goalinfo], csig: Option[Currentsig]): Unit =
    csig.foreach(sig => {
      def check(t: Tree): Boolean = t.concl.check_currentsig_seq(sig) && (t.seqp || t.subtr.forall(check))
      if (!check(tree)) throw Signatureerror(List("The proof uses symbols that are not in the signature"))
    })

  /* ---------------------------------------------------------------- */
  /* lemma bases                                                      */

  /**
   * Loads the lemma base of the lemma directory dir (locking the directory while it is read if
   * lockp). why says why the base is loaded (for the messages).
   */
  def load_dl_lemmabase_til_ok_why(dir: Directory, csig: Option[Currentsig], lockp: Boolean, why: String): Lemmabase = {
    if (lockp) lockdir_wait(dir)
    try {
      val file1 = lemmabasefile(dir)
      if (!file_existsp(file1))
        print_error_anyfail(lformat("There is no theorem base in ~A~A.", dir.truename,
                                    if (why == "") "" else lformat(" (needed ~A)", why)))
      val base = load_til_ok[Lemmabase](csig, file1, if (why == "") "theorem base" else lformat("theorem base (needed ~A)", why))
      // the base is read with the directory it was found in and the date of its file
      base.copy(lemmadir = dir, basedate = file_write_date(file1))
    } finally if (lockp) unlockdir(dir)
  }

  def load_dl_lemmabase_til_ok(dir: Directory, csig: Option[Currentsig], lockp: Boolean): Lemmabase =
    load_dl_lemmabase_til_ok_why(dir, csig, lockp, "")

  /**
   * loads the lemma base of the lemma directory dir without locking and without asking: fails if
   * it cannot be loaded
   */
  def load_lemmabase_no_fuss(dir: Directory): Lemmabase = {
    val file1 = lemmabasefile(dir)
    if (!file_existsp(file1)) fail()
    val base = try load_obj[Lemmabase](None, file1) catch { case _: Fileerror | _: Signatureerror => fail() }
    base.copy(lemmadir = dir, basedate = file_write_date(file1))
  }

  /** saves the lemma base into its lemma directory (as saved, it has nothing left to save) */
  def save_lemmabase_til_ok(base: Lemmabase): Unit =
    save_til_ok(base.copy(thelemmas = base.thelemmas.map(_.without_proofs), addedlemmas = Nil, modifiedlemmas = Nil,
                          savelemmasp = false), lemmabasefile(base.lemmadir), "theorem base")

  /** creates the lemma directory dir with an empty lemma base and returns the base */
  def init_lemma_directory(dir: Directory): Lemmabase = {
    kiv.gui.file.create_dir_til_ok(dir)
    val base = Lemmabase.default_lemmabase.copy(lemmadir = dir)
    save_lemmabase_til_ok(base)
    base.copy(basedate = file_write_date(lemmabasefile(dir)))
  }
}
