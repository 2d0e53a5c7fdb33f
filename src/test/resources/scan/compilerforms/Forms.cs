using System.Data.Entity.Core.Objects.DataClasses;
using System.Net.Security;
using Microsoft.AspNet.SignalR;
using Microsoft.AspNetCore.Mvc;
using Microsoft.Owin.Cors;
using Owin;

namespace Forms
{
    public class Account : EntityObject
    {
        public string Email { get; set; }
    }

    public class Letter
    {
        public string Body { get; set; }
    }

    public class AccountsController : ControllerBase
    {
        public IActionResult Edit(Account a) { return null; }
        public IActionResult EditSome([Bind("Email")] Account a) { return null; }
    }

    public class LettersController : System.Web.Http.ApiController
    {
        public void Send([System.Web.Http.FromBody] Letter l) { }
        public void Keep(Letter l) { }
    }

    public class Pinning
    {
        public object Loose() { return new RemoteCertificateValidationCallback(Yes); }
        public object Strict() { return new RemoteCertificateValidationCallback(Check); }
        private bool Yes(object s, object c, object ch, SslPolicyErrors e) { return true; }
        private static bool Check(object s, object c, object ch, SslPolicyErrors e) { return e == SslPolicyErrors.None; }
    }

    public class Hubs
    {
        public void Open(IAppBuilder app)
        {
            app.UseCors(CorsOptions.AllowAll);
            app.MapSignalR(new HubConfiguration());
        }
        public void Closed(IAppBuilder app)
        {
            HubConfiguration hub = new HubConfiguration();
            hub.EnableJavaScriptProxies = false;
            app.MapSignalR(hub);
        }
    }
}
