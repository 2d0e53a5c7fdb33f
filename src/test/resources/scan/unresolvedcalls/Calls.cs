using System;
using System.ComponentModel.DataAnnotations;
using System.Web;
using System.Web.Http;

namespace Shop
{
    public class Cookies
    {
        public void Remember(HttpCookie cookie, DateTime until, Action saved)
        {
            saved();
            cookie.Expires = until;
            Console.WriteLine(cookie.Name);
        }
    }

    public class Order
    {
        [Required]
        public string Name { get; set; }
    }

    public class OrdersController : ApiController
    {
        public void PostOrder(Order o)
        {
            int[] sizes = { 1, 2 };
        }
    }
}
