package kiv.prog

trait CalledprocsProcdecl { self: Procdecl =>

  /**
   * The calls in the body of the declaration.
   */
  def calls: List[Call] = prog.calls

  /**
   * The procedures called and the procedure symbols precalled in the body of the declaration.
   */
  def calledprocs: (List[Proc], List[Symbol]) = prog.calledprocs
}
