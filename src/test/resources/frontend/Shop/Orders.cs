using System;
using System.Data.SqlClient;

namespace Shop
{
    public class Orders
    {
        private string connection;

        public int Count(string customer, int limit)
        {
            int total = 0;
            SqlDataReader reader = new SqlCommand(customer, new SqlConnection(connection)).ExecuteReader();
            while (reader.Read())
            {
                total = total + 1;
            }
            if (total > limit)
            {
                Console.WriteLine(customer);
            }
            return total;
        }
    }
}
