using System.Data.SqlClient;
using System.Web;
using System.Web.Mvc;

namespace Shop
{
    public class OrdersController : Controller
    {
        public ActionResult Delete(string id, SqlConnection connection)
        {
            SqlCommand command = new SqlCommand("delete from orders where id = " + id, connection);
            command.ExecuteNonQuery();
            return null;
        }

        private string Read(HttpRequest request)
        {
            System.Collections.Specialized.NameValueCollection query = request.QueryString;
            return query["name"];
        }

        private void Query(SqlCommand command, string text)
        {
            command.CommandText = text;
        }

        public void Find(HttpRequest request, SqlConnection connection)
        {
            SqlCommand command = new SqlCommand();
            Query(command, "select * from orders where name = '" + Read(request) + "'");
        }

        private string Wrap(string s)
        {
            string t = "cmd /c " + s;
            return t;
        }

        public void Run(HttpRequest request)
        {
            System.Collections.Specialized.NameValueCollection query = request.QueryString;
            System.Diagnostics.Process.Start(Wrap(query["tool"]));
        }
    }
}
