using System; using System.ComponentModel.DataAnnotations; using System.Security.Cryptography; using System.Security.Permissions;
using System.Threading.Tasks; using System.Web.Http; using Microsoft.AspNetCore.Http; using Microsoft.AspNetCore.Mvc;
namespace Bases {
    public struct Amount { public int Cents; }
    public class Order {
        [Required] public DateTime Due { get; set; }
        [Required] public DateTime? Shipped { get; set; }
        [Required] public Amount Total { get; set; }
        [Required] public Amount? Refund { get; set; }
        public string Note { get; set; }
    }
    public class Label { [Required] public string Text { get; set; } }
    public class Plain { public string Text { get; set; } }
    public class OrdersApi : ApiController {
        public void PostLabel(Label l) { }
        public void PostPlain(Plain p) { }
    }
    public class UploadsController : Controller {
        public IActionResult Upload(IFormFile file) { return null; }
        public async Task<IActionResult> Edit(int id) { Order o = new Order(); await TryUpdateModelAsync(o); return null; }
        public async Task<IActionResult> Relabel(int id) { Label l = new Label(); await TryUpdateModelAsync(l); return null; }
    }
    public class Uploads {
        public IActionResult Upload(IFormFile file) { return null; }
    }
    public class Exporter {
        [FileIOPermission(SecurityAction.Assert, Unrestricted = true)] public void Write() { }
        [SecurityPermission(SecurityAction.Demand, UnmanagedCode = true)] public void Check() { }
    }
    public class Signer {
        public byte[] NoKey(byte[] d) { HMACSHA256 h = new HMACSHA256(null); return h.ComputeHash(d); }
        public byte[] WithKey(byte[] d, byte[] k) { HMACSHA256 h = new HMACSHA256(k); return h.ComputeHash(d); }
    }
    public class Spot { public int X; }
    public class Coin { public int V; public override bool Equals(object o) { return o is Coin; } public override int GetHashCode() { return V; } }
    public class Compare {
        public bool SameSpot(Spot a, Spot b) { return a.Equals(b); }
        public bool SameCoin(Coin a, Coin b) { return a.Equals(b); }
    }
}
