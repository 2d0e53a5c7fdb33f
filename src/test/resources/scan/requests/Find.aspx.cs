using System;
using System.Data.SqlClient;
using System.Diagnostics;
using System.Web;
using System.Web.UI;

namespace Shop
{
    public partial class Find : Page
    {
        private SqlConnection conn = new SqlConnection("Server=db;Integrated Security=true");

        protected void Page_Load(object sender, EventArgs e)
        {
            new SqlCommand("select * from items where name = '" + Request.QueryString["term"] + "'", conn).ExecuteReader();
            new SqlCommand("insert into audit values ('" + Request.ServerVariables["HTTP_USER_AGENT"] + "')", conn).ExecuteNonQuery();
            new SqlCommand("select count(*) from items", conn).ExecuteScalar();
            Process.Start("export.exe " + HttpContext.Current.Request.QueryString["fmt"]);
        }

        public int Ship(HttpRequest req)
        {
            var (carrier, count) = ("post", 2);
            Process.Start("ship.exe " + carrier + " " + req.QueryString["order"]);
            return count;
        }
    }
}
