<%@ page contentType="text/html;charset=UTF-8" import="java.util.List" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Error - Renvilia Ops</title>
</head>
<body>
<h1>An error occurred</h1>
<%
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
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
</body>
</html>
