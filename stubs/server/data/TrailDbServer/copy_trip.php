{"success":true}
