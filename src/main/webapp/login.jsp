<%@ page contentType="text/html;charset=UTF-8" import="java.util.List" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Log in - Renvilia Ops</title>
</head>
<body>
<h1>Log in</h1>
<%
  // Errors set by the servlets (request attribute "errors").
  List<?> errors = (List<?>) request.getAttribute("errors");
  if (errors != null) {
    for (Object e : errors) {
      String msg = String.valueOf(((Exception) e).getMessage());
      msg = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%>
<p><%= msg %></p>
<%
    }
  }
%>
<form method="post" action="<%= request.getContextPath() %>/dashboard/login">
  <p><label>User name <input type="text" name="user"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><label><input type="checkbox" name="rememberMe" value="true"> Remember me</label></p>
  <p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
