using System.Collections.Specialized;
using System.Data.SqlClient;
using System.Web;

namespace Shop
{
    public class Terms
    {
        public static string Last;
        public static string Table = "orders";
    }

    public class Lookup
    {
        public void Remember(HttpRequest request)
        {
            NameValueCollection query = request.QueryString;
            Terms.Last = query["term"];
        }

        public void Find(SqlConnection connection)
        {
            SqlCommand command = new SqlCommand("select * from orders where name = '" + Terms.Last + "'", connection);
            command.ExecuteReader();
            SqlCommand all = new SqlCommand("select * from " + Terms.Table, connection);
            all.ExecuteReader();
        }
    }
}
