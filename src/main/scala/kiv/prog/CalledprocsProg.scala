package kiv.prog

trait CalledprocsProg { self: Prog =>

  /**
   * The calls inside this program, each once, in order of first occurrence.
   */
  def calls: List[Call] = {
    Calledprocs.resetcalls()
    clls()
    Calledprocs.getcalls
  }

  /**
   * The procedures called (Call, Bcall) and the procedure symbols of precondition calls (Precall)
   * inside this program, each once, in order of first occurrence.
   */
  def calledprocs: (List[Proc], List[Symbol]) = {
    Calledprocs.reset()
    calledprcs()
    Calledprocs.getcalled
  }

  def precalled_procsyms: List[Symbol] = calledprocs._2

  /**
   * Adds the called procedures and precalled symbols of this program to the Calledprocs buffers.
   */
  def calledprcs(): Unit =
    subprograms.foreach {
      case Call(proc, _) => Calledprocs.addproc(proc)
      case Bcall(proc, _, _) => Calledprocs.addproc(proc)
      case Precall(procsym, _) => Calledprocs.addprocsym(procsym)
      case _ =>
    }

  /**
   * Adds the calls of this program to the Calledprocs buffer of calls.
   */
  def clls(): Unit =
    subprograms.foreach {
      case call: Call => Calledprocs.addcall(call)
      case _ =>
    }
}
