<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Not found - Renvilia Ops</title>
</head>
<body>
<h1>Page not found</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
</body>
</html>
