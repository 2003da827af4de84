<%@ page contentType="text/html;charset=UTF-8" import="com.renvilia.suite.security.User" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Renvilia Ops</title>
</head>
<body>
<%
  User user = session == null ? null : (User) session.getAttribute("user");
  String name = user == null ? null : user.getUserId().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%>
<p><%= name == null ? "You are not logged in." : "You are logged in as " + name + "." %></p>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
</body>
</html>
