using System;
namespace Bank {
  public class Secrets : ICloneable {
    public object Clone() { return new Secrets(); }
    public void Flush() {
      try { Console.WriteLine("x"); }
      catch (NullReferenceException e) { }
      GC.Collect();
    }
  }
}
