using System.Collections.Specialized;
using System.Data.SqlClient;
using System.Diagnostics;
using System.Web;
using MyApp.Security;

namespace Shop
{
    public class Orders
    {
        public void Find(HttpRequest request, SqlConnection connection)
        {
            NameValueCollection query = request.QueryString;
            string id = query["id"];
            SqlCommand command = new SqlCommand("select * from orders where id = " + id, connection);
            command.ExecuteReader();
        }

        public void Run(HttpRequest request)
        {
            NameValueCollection query = request.QueryString;
            string tool = query["tool"];
            Process.Start(CommandFilter.Clean(tool));
            ProcessStartInfo info = new ProcessStartInfo();
            info.FileName = tool;
        }
    }
}
