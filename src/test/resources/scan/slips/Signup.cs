using System;
using System.ComponentModel.DataAnnotations;

namespace Shop.Signup
{
    public class SignupModel
    {
        [DataType(DataType.Password)]
        public string Password { get; set; }

        [Required]
        public string ConfirmPassword { get; set; }
    }

    public class SignupPage
    {
        public string Status;

        public void Submit_Click(object sender, EventArgs e)
        {
            try { Status = Save(); }
            catch (Exception ex) { Status = ex.Message; }
        }

        public void Submit(string form)
        {
            try { Status = Save(); }
            catch (Exception ex) { Status = ex.Message; }
        }

        private string Save()
        {
            return "saved";
        }
    }

    public class PolicyModel
    {
        [Required] public int PasswordLength { get; set; }
        [Required, StringLength(20), Display(Name = "Password"), DataType(DataType.Password)] public string Password { get; set; }
        [Required, StringLength(20), Display(Name = "Again"), DataType(DataType.Password)] public string PasswordAgain { get; set; }
    }

    public class Pair { public int V; public bool Equals(Pair a, Pair b) { return a.V == b.V; } public override bool Equals(object o) { return o is Pair; } public override int GetHashCode() { return V; } }
    public class Spot { public int X; public bool Equals(Spot p) { return p.X == X; } }
}
