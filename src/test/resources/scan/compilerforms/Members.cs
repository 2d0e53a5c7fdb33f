using System;

namespace Shop
{
    public class Runner : IComparable
    {
        public int Go(int n)
        {
            return Used(n);
        }

        int Used(int n)
        {
            return n + 1;
        }

        int Idle(int n)
        {
            return n - 1;
        }

        int IComparable.CompareTo(object other)
        {
            return 0;
        }

        public int Rethrow(string s)
        {
            try
            {
                return int.Parse(s);
            }
            catch (Exception e)
            {
                Go(e.HResult);
                throw;
            }
        }

        public int Swallow(string s)
        {
            try
            {
                return int.Parse(s);
            }
            catch (Exception e)
            {
                return Go(e.HResult);
            }
        }
    }
}
